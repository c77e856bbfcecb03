/*
 * Holds the song library and the search query as StateFlows and passes play requests on to the
 * player manager. Both loading paths replace the full list and then recompute the filtered list
 * from the current query. This keeps filteredSongs in step with the latest query. A query change
 * updates the query and refilters at once. Playback starts from the filtered list, so the player
 * gets the same order the filtered flow holds.
 */
package com.example.winampplayer.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.winampplayer.data.AudioRepository
import com.example.winampplayer.model.Song
import com.example.winampplayer.player.MusicPlayerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repository = AudioRepository(application.applicationContext)
    val playerManager = MusicPlayerManager.getInstance(application.applicationContext)

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _allSongs = MutableStateFlow<List<Song>>(emptyList())
    val allSongs: StateFlow<List<Song>> = _allSongs.asStateFlow()
    private val _filteredSongs = MutableStateFlow<List<Song>>(emptyList())
    val filteredSongs: StateFlow<List<Song>> = _filteredSongs.asStateFlow()

    /**
     * Starts true because init launches a load right away.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        loadSongs()
    }

    fun loadSongs() {
        viewModelScope.launch {
            _isLoading.value = true
            val songs = repository.getLocalSongs()
            _allSongs.value = songs
            // Refilters with the current query, so a query set before the load finished is applied
            // to the new songs.
            filterPlaylist(_searchQuery.value)
            // Gets the full loaded list, not the filtered one.
            playerManager.restoreLastPlaybackState(songs)
            _isLoading.value = false
        }
    }

    fun loadSongsFromFolder(folderUri: Uri) {
        viewModelScope.launch {
            _isLoading.value = true
            val folderSongs = repository.getSongsFromFolderUri(folderUri)
            // An empty folder result leaves the current list and playlist untouched. The loading
            // flag is still cleared below.
            if (folderSongs.isNotEmpty()) {
                // Replace the global list with the songs from this folder, rather than appending
                _allSongs.value = folderSongs
                filterPlaylist(_searchQuery.value)
                // Hands the folder songs to the player with index 0, the first folder song.
                playerManager.setPlaylist(folderSongs, 0)
            }
            _isLoading.value = false
        }
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        filterPlaylist(query)
    }

    private fun filterPlaylist(query: String) {
        // An empty or whitespace-only query shows every song.
        if (query.isBlank()) {
            _filteredSongs.value = _allSongs.value
        } else {
            // Example: " Rock " becomes "rock" and matches any song whose title, artist or album
            // contains "rock" in any letter case.
            val q = query.lowercase().trim()
            _filteredSongs.value = _allSongs.value.filter { song ->
                song.title.lowercase().contains(q) ||
                song.artist.lowercase().contains(q) ||
                song.album.lowercase().contains(q)
            }
        }
    }

    fun playSongFromFilteredList(song: Song) {
        val currentList = _filteredSongs.value
        // indexOf uses equals and returns the first match. If the song is no longer in the
        // filtered list, for instance after the query changed, nothing is set.
        val index = currentList.indexOf(song)
        if (index != -1) {
            playerManager.setPlaylist(currentList, index)
        }
    }

    override fun onCleared() {
        super.onCleared()
        playerManager.release()
    }
}
