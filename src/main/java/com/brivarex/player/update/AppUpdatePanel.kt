/*
 * Shows a prompt when a newer release is fetched, downloads its APK into the app cache, checks it
 * against the installed app and passes it to the system installer. The button either starts the
 * download or first opens the unknown-sources settings screen, and that screen's result callback
 * resumes the download. The downloading flag blocks overlapping downloads and disables the button
 * until the coroutine ends.
 */
package com.brivarex.player.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Created on first use, so every panel that takes the default argument shares one client.
 */
private val defaultUpdateClient by lazy { ApkUpdateClient() }

@Composable
fun AppUpdatePanel(client: ApkUpdateClient = defaultUpdateClient) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on client, so a new client resets release to null until its own fetch ends; while it
    // is null the panel draws nothing.
    var release by remember(client) { mutableStateOf<ApkRelease?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(client) {
        // An IOException leaves release null, so a failed fetch shows nothing rather than an
        // error. The installed app's own version code decides what counts as newer.
        release = try {
            client.latest(PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt())
        } catch (_: IOException) {
            null
        }
    }

    // Shared by the button and the settings callback, so both paths use the same guard and error
    // messages.
    fun download(update: ApkRelease) {
        if (downloading) return
        downloading = true
        message = null
        scope.launch {
            try {
                // The lambda receives the downloaded file; verifyPackage throws IOException on any
                // mismatch, which lands in the IOException branch below.
                val apk = client.download(update, File(context.cacheDir, "app-updates")) {
                    verifyPackage(context, it, update)
                }
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority and this cache folder is declared.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.updates",
                    apk
                )
                // The read grant lets the installer open the content URI.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (_: IOException) {
                message = "Couldn’t download or verify the update. Tap Update app to try again."
            } catch (_: ActivityNotFoundException) {
                message = "The Android installer is unavailable on this device."
            } catch (_: SecurityException) {
                message = "Allow app installs for Harbor Tunes, then try again."
            } finally {
                // Runs after success and after every caught failure, so the button is always
                // re-enabled.
                downloading = false
            }
        }
    }

    val installPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the permission itself is checked again.
        if (context.packageManager.canRequestPackageInstalls()) {
            // Read at callback time, so the download uses the release shown when the user returns.
            val approvedRelease = release
            if (approvedRelease != null) {
                download(approvedRelease)
            }
        } else {
            message = "Allow app installs for Harbor Tunes to continue."
        }
    }

    release?.let { update ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "Version ${update.version} is available",
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedButton(
                enabled = !downloading,
                onClick = {
                    if (context.packageManager.canRequestPackageInstalls()) {
                        download(update)
                    } else {
                        // Clears an older error before leaving for settings.
                        message = null
                        try {
                            installPermission.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.fromParts("package", context.packageName, null)
                                )
                            )
                        } catch (_: ActivityNotFoundException) {
                            message = "App install settings are unavailable on this device."
                        }
                    }
                }
            ) {
                Text(
                    if (downloading) "Downloading update…" else "Update app"
                )
            }
            message?.let { detail ->
                Text(
                    detail,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Rejects an APK unless it is a newer build of this app signed by the same keys.
@Suppress("DEPRECATION")
private fun verifyPackage(context: Context, apk: File, release: ApkRelease) {
    val packageManager = context.packageManager
    // From Android P the signing certificates come through signingInfo; older releases only fill
    // the deprecated signatures array.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        PackageManager.GET_SIGNATURES
    }
    val installed = packageManager.getPackageInfo(context.packageName, flags)
    // Null means the file could not be parsed as a package, which counts as a failed check.
    val downloaded = packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
        ?: throw IOException("Invalid APK")
    val installedSigners = installed.signers()
    // Any failing check rejects the file. Examples: with version code 41 installed, a release with
    // code 42 passes this check, while one with code 41 fails. The isEmpty check stops two empty
    // signer sets from comparing equal.
    if (
        downloaded.packageName != context.packageName ||
        downloaded.versionName != release.version ||
        PackageInfoCompat.getLongVersionCode(downloaded) != release.versionCode ||
        release.versionCode <= PackageInfoCompat.getLongVersionCode(installed) ||
        installedSigners.isEmpty() || installedSigners != downloaded.signers()
    ) {
        throw IOException("APK does not match the installed app")
    }
}

@Suppress("DEPRECATION")
private fun PackageInfo.signers(): Set<Signature> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // A null signingInfo or signer array falls through to orEmpty and yields an empty set.
        signingInfo?.apkContentsSigners?.toSet()
    } else {
        signatures?.toSet()
    }.orEmpty()
