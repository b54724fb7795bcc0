/*
 * Facts about the product the plug-in runs in, taken from the running Eclipse product.
 */
package com.fenvavio.utils.config;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

public class ProductConfiguration {

	/**
	 * @return The running product's name, or "Eclipse" when the platform runs without a product
	 */
	public static String getProductName() {
		IProduct product = Platform.getProduct();
		return product != null && product.getName() != null ? product.getName() : "Eclipse"; //$NON-NLS-1$
	}
}
