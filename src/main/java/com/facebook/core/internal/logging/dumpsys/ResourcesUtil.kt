/*
 * Turns an Android resource ID into a readable reference such as "@type/entry" or
 * "@package:type/entry". When there is no Resources object, or when the quiet variant catches
 * NotFoundException, it falls back to the ID in hex.
 */
package com.facebook.core.internal.logging.dumpsys

import android.content.res.Resources

internal object ResourcesUtil {
  @JvmStatic
  fun getIdString(resources: Resources?, resourceId: Int): String {
    if (resources == null) {
      return getFallbackIdString(resourceId)
    }
    // The package ID is the top byte of the resource ID, so 0x7f0a0012 gives 0x7f.
    val packageId = getResourcePackageId(resourceId)
    // Names in package 0x7f are written without a package prefix
    val packageName = if (packageId == 0x7f) "" else resources.getResourcePackageName(resourceId)
    val separator = if (packageId == 0x7f) "" else ":"
    val typeName = resources.getResourceTypeName(resourceId)
    val entryName = resources.getResourceEntryName(resourceId)
    // The two 1s in the capacity count the '@' and '/' characters.
    return buildString(1 + packageName.length + separator.length + typeName.length + 1 + entryName.length) {
      append('@')
      append(packageName)
      append(separator)
      append(typeName)
      append("/")
      append(entryName)
    }
  }

  @JvmStatic
  fun getIdStringQuietly(resources: Resources?, resourceId: Int): String {
    return try {
      getIdString(resources, resourceId)
    } catch (notFound: Resources.NotFoundException) {
      getFallbackIdString(resourceId)
    }
  }

  private fun getResourcePackageId(resourceId: Int): Int {
    return (resourceId ushr 24) and 0xff
  }

  private fun getFallbackIdString(resourceId: Int): String {
    // For example, 0x7f0a0012 becomes "#7f0a0012".
    return "#${Integer.toHexString(resourceId)}"
  }
}
