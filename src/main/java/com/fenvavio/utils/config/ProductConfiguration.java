/*
 * The running product's name and version: the Eclipse product's when there is one, otherwise this
 * plug-in's bundle name and version.
 */
package com.fenvavio.utils.config;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ProductConfiguration {

	private static Bundle getProductBundle() {
		IProduct product = Platform.getProduct();
		return product != null ? product.getDefiningBundle() : FrameworkUtil.getBundle(ProductConfiguration.class);
	}

	public static String getProductName() {
		IProduct product = Platform.getProduct();
		return product != null && product.getName() != null ? product.getName() : getProductBundle().getHeaders().get("Bundle-Name"); //$NON-NLS-1$
	}

	/**
	 * @param withVersion Whether to add the version
	 */
	public static String getProductName(boolean withVersion) {
		return withVersion ? getProductName() + " v" + getVersionString() : getProductName(); //$NON-NLS-1$
	}

	/**
	 * @return The product's version, major.minor.micro
	 */
	public static String getVersionString() {
		org.osgi.framework.Version v = getProductBundle().getVersion();
		return v.getMajor() + "." + v.getMinor() + "." + v.getMicro(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return The licence check for features that need an upgraded licence
	 */
	public static com.fenvavio.utils.license.extension.IUpgradeCheck getUpgradeCheck() {
		return new com.fenvavio.utils.license.UpgradeCheck();
	}
}
