/*
 * Banner record read from JSON, with snake_case keys mapped onto the image and landing fields.
 */
package com.albetor.somtodo.api.item

import com.google.gson.annotations.SerializedName

class HomeBannerInfo(
    val id: String,
    @SerializedName("banner_img")
    val bannerImg: String,
    @SerializedName("landing_url")
    val landingUrl: String,
    val sdate: Int,
    val edate: Int
)
