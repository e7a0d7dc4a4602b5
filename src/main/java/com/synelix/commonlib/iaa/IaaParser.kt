/*
 * Turns one IAA JSON object into a dialog and a matching IaaResult. findIaaData tries
 * IaaConfig.fromJson first and then IaaParams.parse, and the first non-null result decides the
 * branch. An IaaConfig is wrapped in IaaTypeAWrapper with a type-only result (dataType 1). An
 * IaaParams is wrapped in HtmlIaaDialog with an app result (dataType 2).
 */
package com.synelix.commonlib.iaa

import android.content.Context
import com.synelix.commonlib.IaaResult
import com.synelix.commonlib.R
import org.json.JSONObject

class IaaParser {
    /**
     * dataType tells the two result shapes apart. The type-only form always has null urlPrefix and
     * schemePrefix.
     */
    private sealed class IaaData(
        override val id: Int,
        override val urlPrefix: String?,
        override val schemePrefix: String?,
        override val type: String,
        val dataType: Int
    ) : IaaResult {
        class TypeOnlyIaaData(id: Int, type: String) : IaaData(id, null, null, type, 1)

        class AppIaaData(id: Int, urlPrefix: String?, schemePrefix: String?, type: String) :
            IaaData(id, urlPrefix, schemePrefix, type, 2)
    }

    /**
     * Order matters: a JSON object that both parsers accept is treated as IaaConfig.
     */
    private fun findIaaData(context: Context, jsonObject: JSONObject): IaaDialog.PrefsWriter? {
        IaaConfig.fromJson(context, jsonObject)?.let {
            return it
        }

        IaaParams.parse(context, jsonObject)?.let {
            return it
        }

        return null
    }

    fun parse(context: Context, jsonObject: JSONObject): Pair<IaaDialog, IaaResult>? {
        val iaaData = findIaaData(context, jsonObject) ?: return null // json 但是沒值 => 無廣告，null

        // The id falls back to -1 when the key is missing.
        val id = jsonObject.optInt(context.getString(R.string.iaa_id), -1)
        val type = jsonObject.optString(context.getString(R.string.iaa_type))

        return when (iaaData) {
            is IaaConfig -> {
                Pair(IaaTypeAWrapper(iaaData), IaaData.TypeOnlyIaaData(id, type))
            }
            is IaaParams -> {
                Pair(
                    HtmlIaaDialog(iaaData),
                    IaaData.AppIaaData(id, iaaData.url, iaaData.title, type)
                ) // params.url | params.title 可以用 Nullable
            }
            else -> null // unreachable
        }
    }

    /**
     * Returns the same lookup as parse without building a dialog or a result.
     */
    fun getIaaData(context: Context, jsonObject: JSONObject): IaaDialog.PrefsWriter? {
        return findIaaData(context, jsonObject)
    }
}
