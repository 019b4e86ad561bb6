package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

/** Информация о подписке и оплате */
data class PaymentInfo(

    @SerializedName("subscription_end")
    val subscriptionEnd: String?,

    @SerializedName("subscription_price")
    val subscriptionPrice: Int?,

    val status: String?,

    @SerializedName("free_forever")
    val freeForever: Boolean?
)
