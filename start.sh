#!/usr/bin/env bash
# Builds the plug-in, assembles the Eclipse IDE around it (target/ide) and opens the workbench.
# Needs a display; without one: xvfb-run -a ./start.sh
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
ide=$PWD/target/ide
# The simulated USB probe's lsusb is run from PATH, as the real one is
export PATH="$PWD/stubs/bin:$PATH"
# The install area (whose bin/ holds the tools) is read only from a system property this early
exec java -Dosgi.install.area="file:$ide/" -jar "$(ls "$ide"/deps/org.eclipse.osgi-*.jar | head -1)" \
  -configuration "file:$ide/configuration/" \
  -clean -consoleLog -data "$PWD/target/workspace" "$@"
