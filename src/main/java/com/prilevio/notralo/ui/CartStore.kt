/*
 * Keeps cart quantities for each store in private shared preferences, stored as one JSON object
 * string per store. save drops quantities that are not positive. load skips them as well and
 * returns an empty map when the entry is missing or cannot be parsed. clear deletes the store's
 * entry.
 */
package com.prilevio.notralo.ui

import android.content.Context
import org.json.JSONObject

class CartStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("notralo_phase8_cart", Context.MODE_PRIVATE)

    fun load(storeSlug: String): Map<String, Int> {
        val raw = preferences.getString(storeSlug.key(), null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { id ->
                    val quantity = json.optInt(id, 0)
                    if (quantity > 0) put(id, quantity)
                }
            }
        }.getOrDefault(emptyMap())
    }

    fun save(storeSlug: String, quantities: Map<String, Int>) {
        val json = JSONObject()
        quantities
            .filterValues { it > 0 }
            .forEach { (id, quantity) ->
                json.put(id, quantity)
            }
        preferences.edit().putString(storeSlug.key(), json.toString()).apply()
    }

    fun clear(storeSlug: String) {
        preferences.edit().remove(storeSlug.key()).apply()
    }

    /**
     * Because the slug is lowercased, slugs that differ only in case share one cart. For example,
     * "Shop" and "shop" both map to store_shop.
     */
    private fun String.key(): String = "store_${lowercase()}"
}
