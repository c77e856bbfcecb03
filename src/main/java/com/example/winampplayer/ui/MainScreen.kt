/*
 * Builds the player's main screen from state held by MainViewModel and its playerManager,
 * collecting each flow as Compose state so that any emission recomposes the parts that read it.
 * User actions travel back as lambdas that call playerManager or view model methods, so no
 * playback state is changed here directly. Two local flags decide whether the full-screen player
 * and the sleep timer dialog are shown. Songs load either through a runtime permission request
 * followed by loadSongs, or through a folder picked from the document tree followed by
 * loadSongsFromFolder.
 */
package com.example.winampplayer.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.winampplayer.theme.WinampBgDark
import com.example.winampplayer.ui.components.BottomPlaylistSection
import com.example.winampplayer.ui.components.FullScreenPlayerModal
import com.example.winampplayer.ui.components.SleepTimerDialog
import com.example.winampplayer.ui.components.TopPlayerSection

/**
 * The default viewModel() returns the instance held by the nearest ViewModelStoreOwner, so
 * recompositions reuse one view model and do not create a new one.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    // collectAsState with no initial value reads each StateFlow's current value, so the first
    // frame already shows real state and needs no placeholder.
    val currentSong by viewModel.playerManager.currentSong.collectAsState()
    val isPlaying by viewModel.playerManager.isPlaying.collectAsState()
    val currentPosition by viewModel.playerManager.currentPosition.collectAsState()
    val duration by viewModel.playerManager.duration.collectAsState()
    val volume by viewModel.playerManager.volume.collectAsState()
    // volumeBoost and isRepeat are passed only to FullScreenPlayerModal; the top section takes
    // repeatMode alone and has no boost control.
    val volumeBoost by viewModel.playerManager.volumeBoost.collectAsState()
    val isShuffle by viewModel.playerManager.isShuffle.collectAsState()
    val repeatMode by viewModel.playerManager.repeatMode.collectAsState()
    val isRepeat by viewModel.playerManager.isRepeat.collectAsState()
    val spectrumData by viewModel.playerManager.spectrumData.collectAsState()
    val sleepTimerRemainingMs by viewModel.playerManager.sleepTimerRemainingMs.collectAsState()
    val sleepTimerEndOnTrack by viewModel.playerManager.sleepTimerEndOnTrack.collectAsState()
    // The playlist and the search text come from the view model, not from playerManager, so the
    // list given to the bottom section is already filtered by searchQuery.
    val filteredSongs by viewModel.filteredSongs.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    
    // remember, unlike rememberSaveable, keeps this flag across recompositions only, so recreating
    // the activity resets it to false. TopPlayerSection's thumbnail sets it and the modal's
    // onClose clears it.
    var isFullScreenVisible by remember { mutableStateOf(false) }
    // The sleep icon in the top section sets this flag and the dialog's onDismiss clears it, while
    // starting, cancelling and end-on-track changes go straight to playerManager.
    var isSleepTimerDialogVisible by remember { mutableStateOf(false) }

    // The callback receives a map from each requested permission to whether it was granted, and it
    // checks the same permission that requestPermissionsAndScan asks for at this API level.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val audioGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A map lookup yields Boolean?, so comparing with true treats a missing key as denied.
            permissions[Manifest.permission.READ_MEDIA_AUDIO] == true
        } else {
            permissions[Manifest.permission.READ_EXTERNAL_STORAGE] == true
        }
        // On denial nothing happens: no message is shown and no scan starts.
        if (audioGranted) {
            viewModel.loadSongs()
        }
    }

    // Android 13 (TIRAMISU) and later use the narrower READ_MEDIA_AUDIO permission, and earlier
    // versions fall back to READ_EXTERNAL_STORAGE. The launcher callback above branches the same
    // way, so the key it reads matches the one requested here.
    fun requestPermissionsAndScan() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Each click runs the whole request; if the permission is already held, the result reports
        // it as granted and loadSongs runs again.
        permissionLauncher.launch(permissions)
    }

    // The bottom section calls launch(null), so the picker opens with no starting folder.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A cancelled pick gives a null uri and loads nothing.
            viewModel.loadSongsFromFolder(uri)
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = WinampBgDark
    ) {
        // Box draws its children in order, so the modal and the dialog, declared after the Column,
        // sit above the playlist. Both are always composed and receive their visibility flag
        // rather than being added or removed here.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The inset paddings keep the content clear of the status and navigation bars. The
            // weights 0.32 and 0.68 add up to 1 and split the height left after the spacer: with
            // 804dp of column height, the 4dp spacer leaves 800dp, which gives 256dp to the player
            // and 544dp to the playlist.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Top player section
                TopPlayerSection(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.32f), // ~1/3 of the column
                    currentSong = currentSong,
                    isPlaying = isPlaying,
                    currentPosition = currentPosition,
                    duration = duration,
                    volume = volume,
                    isShuffle = isShuffle,
                    repeatMode = repeatMode,
                    spectrumData = spectrumData,
                    sleepTimerRemainingMs = sleepTimerRemainingMs,
                    sleepTimerEndOnTrack = sleepTimerEndOnTrack,
                    onThumbnailExpand = { isFullScreenVisible = true },
                    onSleepIconClick = { isSleepTimerDialogVisible = true },
                    onPlayPause = { viewModel.playerManager.togglePlayPause() },
                    onSkipNext = { viewModel.playerManager.skipToNext() },
                    onSkipPrevious = { viewModel.playerManager.skipToPrevious() },
                    onSeek = { newPos -> viewModel.playerManager.seekTo(newPos) },
                    onVolumeChange = { newVol -> viewModel.playerManager.setVolume(newVol) },
                    onShuffleToggle = { viewModel.playerManager.toggleShuffle() },
                    onRepeatToggle = { viewModel.playerManager.toggleRepeat() }
                )

                // The spacer has no weight, so its 4dp is taken out before the weighted sections
                // share the rest.
                Spacer(modifier = Modifier.height(4.dp))

                // Bottom section: search and playlist
                BottomPlaylistSection(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.68f), // ~2/3 of the column
                    filteredSongs = filteredSongs,
                    currentSong = currentSong,
                    isPlaying = isPlaying,
                    searchQuery = searchQuery,
                    isLoading = isLoading,
                    onSongClick = { song -> viewModel.playSongFromFilteredList(song) },
                    onQueryChange = { query -> viewModel.onSearchQueryChanged(query) },
                    onFilesLoadClick = { requestPermissionsAndScan() },
                    onFolderLoadClick = { folderPickerLauncher.launch(null) }
                )
            }

            // Full Screen Immersive Player Modal
            FullScreenPlayerModal(
                isVisible = isFullScreenVisible,
                currentSong = currentSong,
                isPlaying = isPlaying,
                currentPosition = currentPosition,
                duration = duration,
                volume = volume,
                volumeBoost = volumeBoost,
                isShuffle = isShuffle,
                repeatMode = repeatMode,
                isRepeat = isRepeat,
                spectrumData = spectrumData,
                onClose = { isFullScreenVisible = false },
                onPlayPause = { viewModel.playerManager.togglePlayPause() },
                onSkipNext = { viewModel.playerManager.skipToNext() },
                onSkipPrevious = { viewModel.playerManager.skipToPrevious() },
                onSeek = { newPos -> viewModel.playerManager.seekTo(newPos) },
                onVolumeChange = { newVol -> viewModel.playerManager.setVolume(newVol) },
                onVolumeBoostChange = { newBoost -> viewModel.playerManager.setVolumeBoost(newBoost) },
                onShuffleToggle = { viewModel.playerManager.toggleShuffle() },
                onRepeatToggle = { viewModel.playerManager.toggleRepeat() }
            )

            // Sleep timer configuration dialog
            SleepTimerDialog(
                isVisible = isSleepTimerDialogVisible,
                remainingMs = sleepTimerRemainingMs,
                endOnTrack = sleepTimerEndOnTrack,
                onDismiss = { isSleepTimerDialogVisible = false },
                onSetTimer = { mins -> viewModel.playerManager.startSleepTimer(mins) },
                onToggleEndOnTrack = { enabled -> viewModel.playerManager.setSleepTimerEndOnTrack(enabled) },
                onCancelTimer = { viewModel.playerManager.cancelSleepTimer() }
            )
        }
    }
}
