/*
 * Supplies screensaver media from a local folder under the app's files directory and from an SMB
 * share set in SettingsManager. listNetworkImageFiles reads the share path from the current
 * settings, builds a jcifs context and returns SmbFile handles, which getNetworkFileData then
 * reads fully into memory. Both network calls run on the IO dispatcher and return any exception as
 * a failed Result.
 */
package com.lanvitec.pricechecker.utils

import android.content.Context
import com.lanvitec.pricechecker.data.settings.SettingsManager
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Properties

object FileUtils {

    private const val SCREENSAVER_DIR = "screensaver_images"

    fun getScreensaverDirectory(context: Context): File {
        val dir = File(context.filesDir, SCREENSAVER_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    suspend fun listNetworkImageFiles(): Result<List<SmbFile>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val networkSettings = SettingsManager.settings.value.logoAndScreensaver.screensaver.networkShare
            if (networkSettings.path.isBlank() || !networkSettings.path.startsWith("smb://")) {
                return@withContext Result.failure(IllegalArgumentException("Invalid SMB path."))
            }

            // Create properties and set SMB2 specific options
            val properties = Properties()
            properties.put("jcifs.smb.client.enableSMB2", "true")
            properties.put("jcifs.smb.client.disableSMB1", "false") // Allow SMB1 for compatibility
            
            val propertyConfiguration = PropertyConfiguration(properties)
            val baseContext = BaseContext(propertyConfiguration)

            // A non-empty username selects NTLM authentication with a null domain; an empty
            // username falls back to guest access.
            val authContext: CIFSContext = if (networkSettings.username.isNotEmpty()) {
                val auth = NtlmPasswordAuthenticator(null, networkSettings.username, networkSettings.password)
                baseContext.withCredentials(auth)
            } else {
                baseContext.withGuestCrendentials()
            }
            
            val smbDir = SmbFile(networkSettings.path, authContext)
            
            // Keeps only non-directory entries whose extension passes isImageOrVideo; a null
            // listing becomes an empty list.
            val files = smbDir.listFiles { file: SmbFile ->
                !file.isDirectory && isImageOrVideo(file.name)
            }?.toList() ?: emptyList()
            
            return@withContext Result.success(files)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    suspend fun getNetworkFileData(smbFile: SmbFile): Result<ByteArray> = withContext(Dispatchers.IO) {
        return@withContext try {
            val data = smbFile.inputStream.use { it.readBytes() }
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun isImageOrVideo(filename: String): Boolean {
        // Takes the lowercased text after the last dot, so "Promo.JPG" gives "jpg"; a name with no
        // dot gives an empty extension and is rejected.
        val extension = filename.lowercase().substringAfterLast('.', "")
        val imageExtensions = listOf("png", "jpg", "jpeg", "mp4", "mov", "webm")
        return imageExtensions.contains(extension)
    }
}
