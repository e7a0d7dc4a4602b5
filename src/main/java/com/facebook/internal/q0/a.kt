package com.facebook.internal.q0

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object a {
  @JvmStatic
  fun a(ctx: Context): String {
    try {
      val packageName = ctx.packageName
      val packageManager = ctx.packageManager
      val packageInfo =
          packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
      val signatures = packageInfo.signatures
      val hashes = StringBuilder()
      // For each signing certificate, compute the SHA1 hash of its bytes
      val md = MessageDigest.getInstance("SHA1")
      // digest() resets md, so each hash covers one certificate only.
      for (signature in signatures.orEmpty()) {
        md.update(signature.toByteArray())
        // add the Base64 hash to the current StringBuilder
        val b64Hash =
            Base64.encodeToString(md.digest(), Base64.DEFAULT)
        // Base64.DEFAULT ends each hash with a newline, which stays in front of the ':'.
        hashes.append(b64Hash).append(":")
      }

      // Drops the trailing ':'. With no signatures the result is "".
      if (hashes.isNotEmpty()) {
        hashes.setLength(hashes.length - 1)
      }
      return hashes.toString()
    } catch (e: PackageManager.NameNotFoundException) {
      return ""
    } catch (e: NoSuchAlgorithmException) {
      return ""
    }
  }
}
