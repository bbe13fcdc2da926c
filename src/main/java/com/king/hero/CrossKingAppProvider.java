/*
 * Exposes the core CrossKingAppProvider under this package, adding nothing.
 */
package com.king.hero;

public class CrossKingAppProvider extends com.king.core.CrossKingAppProvider {
	
}
