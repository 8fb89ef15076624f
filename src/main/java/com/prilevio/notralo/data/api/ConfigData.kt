/*
 * Gson model of app configuration: name, currency and symbol, default country, active gateway, web
 * URL and escrow fee settings.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Parameters with defaults may be left out of constructor calls; escrowFeeCap alone is nullable,
 * amounts and minimums are Longs, and escrowFeeValue is a Double.
 */
data class ConfigData(
    @SerializedName("app_name")         val appName: String,
    val currency: String,
    @SerializedName("currency_symbol")  val currencySymbol: String = "GH₵",
    @SerializedName("default_country")  val defaultCountry: String,
    @SerializedName("min_escrow_amount")
    val minEscrowAmount: Long = 0L,
    @SerializedName("escrow_fee_type")
    val escrowFeeType: String = "percentage",
    @SerializedName("escrow_fee_value")
    val escrowFeeValue: Double = 0.0,
    @SerializedName("escrow_fee_min")
    val escrowFeeMin: Long = 0L,
    @SerializedName("escrow_fee_cap")
    val escrowFeeCap: Long? = null,
    @SerializedName("inspection_window_days")
    val inspectionWindowDays: Int = 0,
    @SerializedName("active_gateway")   val activeGateway: String,
    @SerializedName("web_url")          val webUrl: String,
)
