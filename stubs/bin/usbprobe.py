# Stand-in for a USB debug probe attached to this machine, shared by the dfu-util and lsusb
# stand-ins beside it. One simulated probe: it comes up in DFU mode under its DFU id and, once
# dfu-util has downloaded a boot image to it, shows the booted id that the image gives it.
# Its state is a small file of "key = value" lines (USBPROBE_STATE, else usbprobe.state in the
# temporary directory); without the file the probe is an LPC-Link2 in DFU mode.
#   attached = 1fc9:000c   DFU id of the attached probe, or "none" for no probe
#   mode = dfu             dfu or booted
#   booted = 1fc9:0090     id shown in booted mode
#   devnum = 9             USB device number (a new one after each re-enumeration)
#   switch = yes           "no": a download completes but the probe never leaves DFU mode
import os
import tempfile

STATE = os.environ.get("USBPROBE_STATE") or os.path.join(tempfile.gettempdir(), "usbprobe.state")
DEFAULTS = {"attached": "1fc9:000c", "mode": "dfu", "booted": "", "devnum": "9", "switch": "yes"}
CFG = "1"

# DFU id -> (text in the image name, id the probe boots to with that image); the first match wins.
BOOTS = {
    "1fc9:000c": [("CMSIS_DAP", "1fc9:0090"), ("Redlink", "21bd:0006")],
    "0471:df55": [("", "1fc9:0009")],
}
VENDORS = {"1d6b": "Linux Foundation", "1fc9": "NXP Semiconductors", "0471": "Philips (or NXP)"}


def load():
    state = dict(DEFAULTS)
    if os.path.isfile(STATE):
        with open(STATE) as f:
            for line in f:
                if "=" in line:
                    key, value = line.split("=", 1)
                    state[key.strip()] = value.strip()
    return state


def save(state):
    with open(STATE, "w") as f:
        for key, value in state.items():
            f.write("%s = %s\n" % (key, value))


def current_id(state):
    """The id the probe shows on the bus now, or None when none is attached."""
    if state["attached"] in ("", "none"):
        return None
    return state["booted"] if state["mode"] == "booted" else state["attached"]


def boot(state, image):
    """Called after a completed download: the probe re-enumerates under its booted id."""
    if state["switch"] != "no":
        for text, booted in BOOTS.get(state["attached"], []):
            if text.lower() in os.path.basename(image).lower():
                state.update(mode="booted", booted=booted, devnum=str(int(state["devnum"]) + 1))
                break
    save(state)
