package model

/** A product the store offers: its SKU and the action that starts its purchase. */
class Product(val sku: String, val purchaseAction: () -> Unit)
