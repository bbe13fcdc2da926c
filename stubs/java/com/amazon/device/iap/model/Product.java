/*
 * Stand-in for Amazon's in-app purchasing SDK (billing is not rebuilt here): only what
 * com.king.store.AmazonStoreLib uses. See PurchasingService.
 */
package com.amazon.device.iap.model;

public class Product {
}
