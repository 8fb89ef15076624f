/*
 * Saves the product form, either creating a new product or updating the one being edited, then
 * resets the form and reloads the product list. The price is converted to minor units and each
 * picked photo becomes a multipart part. With no product in the editor, a single add call sends
 * fields and photos together. With an edited product, an update action is sent, followed by a
 * separate photo upload. Any exception is shown as the message and ends the busy state; on
 * success, busy is left set when the reload starts.
 */
package com.prilevio.notralo.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.prilevio.notralo.data.api.ProductActionRequest
import com.prilevio.notralo.data.api.ProductCategoryData
import com.prilevio.notralo.data.api.ProductMilestoneData
import com.prilevio.notralo.data.api.SellerProductData
import com.prilevio.notralo.data.api.SellerProductsData
import com.prilevio.notralo.data.repository.AuthRepository

import kotlinx.coroutines.CoroutineScope

suspend fun productManagementSave(
    price: String,
    photoUris: SnapshotStateList<Uri>,
    repository: AuthRepository,
    title: String,
    description: String,
    stock: Int,
    categoryId: String,
    paymentType: String,
    paymentMode: String,
    milestones: List<ProductMilestoneData>,
    busy: MutableState<Boolean>,
    context: Context,
    editor: MutableState<SellerProductData?>,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    message: MutableState<String?>,
    result: MutableState<SellerProductsData?>,
    categories: MutableState<List<ProductCategoryData>?>,
) {
    setProductBusy(busy, true)
    try {
        // The price is entered in whole units and sent in minor units
        val priceCents = Math.round(price.toDouble() * 100)
        // Every photo shares the field name "photos[]" and gets a numbered name starting at
        // product-1, in the order the photos were picked.
        val photos = photoUris.mapIndexed { index, uri -> multipartPhoto(context, uri, "photos[]", "product-${index + 1}") }
        // A null editor value means a new product is being created rather than an existing one
        // updated.
        val editing = getProductEditor(editor)
        if (editing == null) {
            repository.addProduct(title, description, priceCents, stock, categoryId, paymentType, paymentMode, milestones, photos)
        } else {
            val request = ProductActionRequest(
                    productId = editing.id,
                    action = "update",
                    title = title,
                    description = description,
                    price = priceCents,
                    stockQty = stock,
                    paymentType = paymentType,
                    paymentMode = paymentMode,
                    milestones = milestones,
                    categoryId = categoryId)
            // The update request carries no photos, so new photos go up only after the field
            // update succeeds.
            repository.productAction(request)
            // Existing products get their new photos in a separate upload
            if (photos.isNotEmpty()) repository.updatePhotos(editing.id, photos)
        }
        // The form state is cleared only after every save call has succeeded, so a failure keeps
        // the user's input for a retry.
        setProductCreating(creating, false)
        setProductEditor(editor, null)
        photoUris.clear()
        loadProductManagement(scope, repository, busy, message, result, categories)
    } catch (err: Exception) {
        // Busy is cleared here because the reload that would otherwise follow the save is skipped
        // on failure.
        setProductMessage(message, err.message)
        setProductBusy(busy, false)
    }
}
