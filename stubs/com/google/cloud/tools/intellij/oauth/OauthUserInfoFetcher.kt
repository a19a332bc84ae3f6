// Stand-in for the sign-in plug-in: credentials and the signed-in user's profile derived from them.
package com.google.cloud.tools.intellij.oauth

import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.IOException

data class Credential(val accessToken: String, val email: String)

class UserInfoResult(val email: String, val name: String, val profilePicture: Image?)

object OauthUserInfoFetcher {
  // Test hook: when true, the profile service can't be reached.
  @Volatile var offline = false

  fun getUserInfo(credential: Credential): UserInfoResult {
    if (offline) throw IOException("The profile service can't be reached")
    val email = credential.email
    val name = email.substringBefore('@').split('.', '_', '-').filter { it.isNotEmpty() }
      .joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    val picture = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).apply {
      createGraphics().run { color = Color(email.hashCode() and 0xFFFFFF); fillRect(0, 0, 32, 32); dispose() }
    }
    return UserInfoResult(email, name, picture)
  }
}
