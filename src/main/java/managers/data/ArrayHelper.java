/*
 * Builds, searches, sorts and reorders the song lists used for playback and browsing, all held as
 * static fields on MusicService: songsList holds Song objects, while queueList, currentSongsList,
 * playingSongsList and songsShuffle hold song ids that songsMap resolves back to Song objects.
 * Browse lists for albums, artists and genres are built the same way each time: copy songsList,
 * filter it, de-duplicate it through a LinkedHashSet, map it to ids, then sort it with a Song
 * comparator chosen by a key read from localDataBase. The check*Contains methods step forward or
 * back from Constants.selectedSongToPlay inside one of those id lists, and wrap at the ends when
 * isRepeat equals 2. Queue methods keep each queued Song's queue id equal to its 1-based position
 * in queueList. Genre and bookmark methods query or update the MediaStore content provider. Most
 * methods catch every exception, print it and return a default, so failures come back as empty
 * lists, -1, 0 or null.
 */
package managers.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import managers.UI.PlayerUiHelper;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.Genre;
import objects.MediaFolder;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.custom.NextSongView;

public class ArrayHelper {

	
	private static String TAG = "managers.data.ArrayHelper";
	
	
	/**
	 * Toggles a song in the queue. If its id is already queued, removeSongFromQueue takes it out
	 * and renumbers the rest. Otherwise the id is appended and the song's queue id becomes the new
	 * queue size. If songId has no entry in songsMap, getSongFromId returns null and the getId
	 * call throws; the catch prints the error and the queue keeps its contents.
	 */
	public static void addRemoveSongFromQueue(String songId)
	{
		try {
			if(MusicService.queueList == null)MusicService.queueList = new LinkedList<String>();
			Song currentSong = getSongFromId(songId);
			if(containsSongByIdInIds(MusicService.queueList, currentSong.getId())) removeSongFromQueue(currentSong);
			else 
			{
				if(MusicService.queueList == null)MusicService.queueList = new LinkedList<String>();
				MusicService.queueList.add(songId);
				// Queue ids are 1-based positions. Appending to a queue of 2 makes its size 3, so
				// the song gets queue id 3.
				currentSong.setQueueId(MusicService.queueList.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toggles the song through the overload above, then refreshes the list that is showing. There
	 * are three cases. If the play-next playlist is open, its adapter is rebuilt, or the playlist
	 * is closed once the queue is empty. If another playlist is open, it is entered again. If no
	 * playlist is open, every adapter is notified. The main reference is dereferenced again at
	 * each use, so a cleared reference throws and lands in the outer catch.
	 */
	public static void addRemoveSongFromQueue(final WeakReference<Main> main,String songId,NextSongView nextSongView)
	{
		if(MusicService.queueList == null)MusicService.queueList = new LinkedList<String>();

		addRemoveSongFromQueue(songId);
		
		try {
			// This block only logs. It has no effect on the refresh that follows.
			if(MusicService.queueList == null || MusicService.queueList.size() != 1)
			{
				if(MusicService.queueList == null)Log.d(TAG,"Constants.queueList == null");
				else if(MusicService.queueList.size()>1)Log.d(TAG,"Constants.queueList - "+MusicService.queueList.size());
			}
			// The play-next playlist is recognised by comparing its id string with the string form
			// of PLAYLIST_IDS.PLAY_NEXT's value.
			if(Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())))
	    	{
				if(MusicService.queueList!= null && MusicService.queueList.size() != 0){
					// The COMBINE_ALBUM_ART async task is started before the list is rebuilt.
					IntentManager.startAsyncManager(main.get(), Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue(), null, null);
					Bundle savedState = null;  // Save state before updating
					try {
						// Scroll state is captured before the adapter is replaced. If this fails,
						// savedState stays null and the restore step below is skipped.
						savedState = main.get().getInnerContainerView().recycler.saveState();
					} catch (Exception e) {
						Log.d(TAG, "Failed to save RecyclerView state: " + e.getMessage());
					}
					
					// The adapter field is cleared before setPlayListInnerListAdapter runs. From
					// here on, the Bundle saved above is the only record of the old scroll
					// position.
					main.get().getInnerContainerView().songListAdapter = null;
					main.get().getInnerContainerView().setPlayListInnerListAdapter();  // Update the list

					// Restore state after list update
					if(savedState != null) {
						try {
							// savedState is assigned more than once, so it is not effectively
							// final. The anonymous Runnable needs this final copy to capture it.
							final Bundle finalSavedState = savedState;
							// The restore is posted to run 100 ms later on the container view. It
							// reads main again when it runs, and any failure at that point is only
							// logged.
							main.get().getInnerContainerView().postDelayed(new Runnable() {
							    @Override
							    public void run() {
							        try {
							            main.get().getInnerContainerView().recycler.restoreState(finalSavedState);
							        } catch (Exception e) {
							            Log.d(TAG, "Failed to restore RecyclerView state: " + e.getMessage());
							        }
							    }
							}, 100);
						} catch (Exception e) {
							Log.d(TAG, "Failed to schedule RecyclerView state restoration: " + e.getMessage());
						}
					}
				}else{
					// The queue is now empty, so the play-next playlist is closed and the
					// playlists screen is redrawn.
					Constants.currentlySelectedPlayList = null;
					PlayerUiHelper.setPlayLists(main.get());
				}
	    	}
			else if(Constants.currentlySelectedPlayList != null)
			{
				IntentManager.startAsyncManager(main.get(), Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue(), null, null);
				
				Bundle savedState = null;
				try {
					savedState = main.get().getInnerContainerView().recycler.saveState();
				} catch (Exception e) {
					Log.d(TAG, "Failed to save RecyclerView state: " + e.getMessage());
				}
				
				// Any playlist other than play-next is refreshed by entering it again by id. Its
				// scroll position is saved before and restored after, with the same 100 ms delay
				// as the branch above.
				PlayListsManager.enterPlaylist(main.get(), Constants.currentlySelectedPlayList.getId(), true);

				// Restore state after list update
				if(savedState != null) {
					try {
						final Bundle finalSavedState = savedState;
						main.get().getInnerContainerView().postDelayed(new Runnable() {
						    @Override
						    public void run() {
						        try {
						            main.get().getInnerContainerView().recycler.restoreState(finalSavedState);
						        } catch (Exception e) {
						            Log.d(TAG, "Failed to restore RecyclerView state: " + e.getMessage());
						        }
						    }
						}, 100);
					} catch (Exception e) {
						Log.d(TAG, "Failed to schedule RecyclerView state restoration: " + e.getMessage());
					}
				}
			}
			else
			{
				// With no playlist selected, the adapters are only notified of the change.
				PlayerUiHelper.notifyAllAdapters(main);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Puts a song at the tail of the queue without ever duplicating it. The song is first removed,
	 * which does nothing on an empty queue, and then appended. For example, with queue [a,b,c],
	 * adding a removes it (b becomes 1, c becomes 2) and appends it, giving [b,c,a] with a set to
	 * 3.
	 */
	public static void addSongToQueue(String songId)
	{
		try {
			if(MusicService.queueList == null)MusicService.queueList = new LinkedList<String>();
			Song currentSong = getSongFromId(songId);

			removeSongFromQueue(currentSong);
			MusicService.queueList.add(songId);

			currentSong.setQueueId(MusicService.queueList.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the ids in the order given, so an id that is already queued moves to the end. A null
	 * list throws in the loop, and the catch prints the error.
	 */
	public static void addSongsToQueue(List<String> songIds)
	{
		try {
			for(String i : songIds)
			{
				addSongToQueue(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the index in songsList of the song after (action true) or before (action false)
	 * selectedSongToPlay, matching by id. At either end it wraps when isRepeat equals 2 and
	 * returns -1 otherwise. For example, with 5 songs and the current song at index 4, going
	 * forward gives 0 with wrapping and -1 without. If the selected song is not in a non-empty
	 * list, the result is 0. Any exception, such as selectedSongToPlay being null, gives -1.
	 */
	public static int checkAllContains(boolean action)
	{
		try {
			int currentIndexOfSongAtLocation = -1;

				// indexOf returns -1 for a null or empty list. That sends control to the else
				// branch, which also finds no list and leaves -1.
				currentIndexOfSongAtLocation = indexOf(MusicService.songsList, Constants.selectedSongToPlay.getId());
				if(MusicService.songsList != null && !MusicService.songsList.isEmpty() && currentIndexOfSongAtLocation >= 0)
				{
					if(action)
					{
						if(currentIndexOfSongAtLocation < MusicService.songsList.size()-1)
						{
							currentIndexOfSongAtLocation++;
						}
						else
						{
							if(Constants.isRepeat == 2) currentIndexOfSongAtLocation = 0;
							else currentIndexOfSongAtLocation = -1;
						}
					}
					else 
					{
						if(currentIndexOfSongAtLocation > 0)
						{
							currentIndexOfSongAtLocation--;
						}
						else
						{
							if(Constants.isRepeat == 2) currentIndexOfSongAtLocation = MusicService.songsList.size()-1;
							else currentIndexOfSongAtLocation = -1;
						}
					}
				}
				else
				{
					if(MusicService.songsList != null && !MusicService.songsList.isEmpty())
					{
						currentIndexOfSongAtLocation = 0;
					}
				}
			
			return currentIndexOfSongAtLocation;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Performs the same stepping as checkAllContains, but over the id list currentSongsList, using
	 * List.indexOf to match the id string.
	 */
	public static int checkCurrentContains(boolean action)
	{
		try {
			int currentIndexOfSongAtLocation = -1;

				// When currentSongsList is null, this call throws before the null check below, and
				// the catch returns -1.
				currentIndexOfSongAtLocation = MusicService.currentSongsList.indexOf(Constants.selectedSongToPlay.getId());


				if(MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty() && currentIndexOfSongAtLocation >= 0)
				{
					if(action)
					{
						if(currentIndexOfSongAtLocation < MusicService.currentSongsList.size()-1)
						{
							currentIndexOfSongAtLocation++;
						}
						else
						{
							if(Constants.isRepeat == 2) currentIndexOfSongAtLocation = 0;
							else currentIndexOfSongAtLocation = -1;
						}
					}
					else 
					{
						if(currentIndexOfSongAtLocation > 0)
						{
							currentIndexOfSongAtLocation--;
						}
						else
						{
							if(Constants.isRepeat == 2) currentIndexOfSongAtLocation = MusicService.currentSongsList.size()-1;
							else currentIndexOfSongAtLocation = -1;
						}
					}
				}
				else
				{
					if(MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty())
					{
						currentIndexOfSongAtLocation = 0;
					}
				}
			
			return currentIndexOfSongAtLocation;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Returns true only when currentSongsList exists and holds at least one id.
	 */
	public static boolean checkIfCurrentList()
	{
		boolean action = false;
		
		try {
			if(MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty())
			{
				action = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return action;
	}
	
	/**
	 * Returns true only when queueList exists and holds at least one id.
	 */
	public static boolean checkIfQueue()
	{
		boolean action = false;
		
		try {
			if(MusicService.queueList != null && MusicService.queueList.size()>0)
			{
				action = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return action;
	}
	
	/**
	 * Returns true only when playingSongsList exists and holds at least one id.
	 */
	public static boolean checkIfSelectedList()
	{
		boolean action = false;
		
		try {
			if(MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty())
			{
				action = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return action;
	}
	
	public static boolean checkIfShuffle()
	{
		boolean action = false;
		
		try {
			if(Constants.isShuffle)
			{
				action = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return action;
	}
	
	/**
	 * Performs the same stepping over playingSongsList, but returns from each branch and logs its
	 * progress. For example, with 3 ids and the current song at 0, going backward gives -1, or 2
	 * when isRepeat equals 2. If the selected song is missing from a non-empty list, the result is
	 * 0.
	 */
	public static int checkSelectedContains(boolean action)
	{
		try {
			Log.d(TAG,"checkSelectedContains");
				// Logging the size dereferences playingSongsList, so a null list throws here and
				// the catch returns -1.
				Log.d(TAG,"checkSelectedContains selectedSongsList - "+MusicService.playingSongsList.size());
					int indexOfSongInList = MusicService.playingSongsList.indexOf(Constants.selectedSongToPlay.getId());

				Log.d(TAG,"checkSelectedContains indexOfSongInList - "+indexOfSongInList);
				
				if(MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty() && indexOfSongInList >= 0)
				{
					if(action)
					{
						if(indexOfSongInList < MusicService.playingSongsList.size()-1)
						{
							indexOfSongInList++;
							
							Log.d(TAG,"checkSelectedContains indexOfSongInList after - "+indexOfSongInList);
							return indexOfSongInList;
						}
						else
						{
							if(Constants.isRepeat == 2) {
								Log.d(TAG,"checkSelectedContains repeat");
								return 0;
							}
							else {
								Log.d(TAG,"checkSelectedContains not found");
									return -1;
							}
						}
					}
					else 
					{
						if(indexOfSongInList > 0)
						{
							indexOfSongInList--;
							return indexOfSongInList;
						}
						else
						{
							if(Constants.isRepeat == 2) return MusicService.playingSongsList.size()-1;
							else return -1;
						}
					}
				}
				else
				{
					if(MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty())
					{
						return 0;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Steps through songsShuffle and always wraps, whatever isRepeat is set to. If the selected
	 * song is missing, indexOf gives -1: forward then yields 0 and backward yields the last index.
	 * When shuffle is off, the result is 0.
	 */
	public static int checkShuffleContains(boolean action)
	{
		try {
			int currentIndexOfSongAtLocation = 0;
			if(Constants.isShuffle && MusicService.songsShuffle != null && !MusicService.songsShuffle.isEmpty()){
				currentIndexOfSongAtLocation = MusicService.songsShuffle.indexOf(Constants.selectedSongToPlay.getId());
				
				if(action)
				{
					if(currentIndexOfSongAtLocation < MusicService.songsShuffle.size()-1) currentIndexOfSongAtLocation++;
					else currentIndexOfSongAtLocation = 0;
				}
				else
				{
					if(currentIndexOfSongAtLocation > 0) currentIndexOfSongAtLocation--;
					else currentIndexOfSongAtLocation = MusicService.songsShuffle.size()-1;
				}
			}
			else if(Constants.isShuffle && (MusicService.songsShuffle == null || MusicService.songsShuffle.isEmpty())){
				if(MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty())
				{
					// The LinkedHashSet drops repeated ids and keeps first-seen order. The new
					// LinkedList is a copy, so currentSongsList itself is never reordered.
					MusicService.songsShuffle = shuffleArray(new LinkedList<String>(new LinkedHashSet<String>(MusicService.currentSongsList)));
				}
				else currentIndexOfSongAtLocation = 0;
			}
			return currentIndexOfSongAtLocation;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Matches by exact Song id through indexOf. A null list or id gives false.
	 */
	public static boolean contains(LinkedList<Song> array,String object)
	{
		if(array == null || object == null)return false;
		return (indexOf(array, object)>=0);
	}
	
	/**
	 * Matches the album id by value through indexOfAlbum.
	 */
	public static boolean containsAlbum(LinkedList<Song> array,Long object)
	{
		if(array == null) return false;
		return (indexOfAlbum(array, object)>=0);
	}
	
	/**
	 * Matches the artist case-insensitively through indexOfArtist. Any non-String object gives
	 * false.
	 */
	public static boolean containsArtist(LinkedList<Song> array,Object object)
	{
		if(array == null) return false;
		return (indexOfArtist(array, object)>=0);
	}
	
	public static boolean containsPlaylistById(LinkedList<?> array,String object)
	{
		if(array == null) return false;
		return (indexOfPlaylistById(array, object)>=0);
	}
	
	public static boolean containsPlaylistByName(LinkedList<?> array,String object)
	{
		if(array == null) return false;
		return (indexOfPlaylistByName(array, object)>=0);
	}
	
	public static boolean containsSongById(LinkedList<Song> array,String object)
	{
		if(array == null) return false;
		return (indexOfSongById(array, object)>=0);
	}
	
	/**
	 * Searches a list of ids rather than Song objects.
	 */
	public static boolean containsSongByIdInIds(LinkedList<String> array,String object)
	{
		if(array == null) return false;
		return (indexOfSongByIdInIds(array, object)>=0);
	}
	
	/**
	 * Matches either a song's path or its sub-item path.
	 */
	public static boolean containsSongByPath(LinkedList<Song> array,String object)
	{
		if(array == null) return false;
		return (indexOfSongByPath(array, object)>=0);
	}
	
	public static boolean containsStreamingPlaylistById(ArrayList<?> array,String object)
	{
		if(array == null) return false;
		return (indexOfStreamingPlaylistById(array, object)>=0);
	}
	
	/**
	 * Counts the distinct album name strings for the artist, including unknown albums, because the
	 * unsorted call returns names rather than ids. The names are compared with their case, so
	 * "Live" and "live" count as two albums. Any failure gives 0.
	 */
	public static int countArtistAlbums(String artist)
	{
		int number = 0;
		
		try {
			number = getArtistAlbumGridList(artist, false, false).size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return number;
	}
	
	/**
	 * Keeps one song id per album id: the first song for each album in songsList order. For
	 * example, s1 (album 7), s2 (album 7) and s3 (album 9) give [s1, s3], which is then sorted by
	 * album.
	 */
	public static LinkedList<String> createAlbumGridList()
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		// keep one song per album
		try {
			// Works on a copy so that iterator.remove never changes MusicService.songsList.
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			
			Set<Long> seen = new HashSet<Long>();

			Iterator<Song> iterator = songs.iterator();
			while(iterator.hasNext()) {
				Song song = iterator.next(); // must be called before you can call iterator.remove()

				if (!seen.add(song.getAlbumId())) iterator.remove();
			}
			
			// A second pass through a LinkedHashSet removes Song objects that are equal to each
			// other while keeping their order. The other list builders repeat this pattern.
			LinkedHashSet<Song> hs = new LinkedHashSet<Song>();
			hs.addAll(songs);
			songs = new LinkedList<Song>();
			songs.addAll(hs);
			currentArraylist = sortAlbumsList(getIdsFromSongs(songs));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}

	/**
	 * Returns ids of every song with the given album id, sorted by the key stored under
	 * "sort_inner_album_by".
	 */
	public static LinkedList<String> createAlbumList(long albumId)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);

			// Removal runs from the back, so the indices still to be visited stay valid. A forward
			// loop would skip the element after each removed one.
			for(int i=songs.size()-1;i>=0;i--){

				if(songs.get(i).getAlbumId() != albumId) songs.remove(i);
			}
			
			LinkedHashSet<Song> hs = new LinkedHashSet<Song>();
			hs.addAll(songs);
			songs = new LinkedList<Song>();
			songs.addAll(hs);

			currentArraylist = ArrayHelper.sortInnerList(ArrayHelper.getIdsFromSongs(songs), MusicService.localDataBase.getString("sort_inner_album_by"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Returns the artist's albums as one sorted song id per album, with unknown albums kept.
	 */
	public static LinkedList<String> createArtistAlbumGridList(String selectedArtist)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			currentArraylist = getArtistAlbumGridList(selectedArtist, false, true);
							
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Keeps one song id per artist, comparing names without case, and sorts the result by artist.
	 */
	public static LinkedList<String> createArtistGridList()
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		// keep one song per artist
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			
			Set<String> seen = new HashSet<String>();

			Iterator<Song> iterator = songs.iterator();
			while(iterator.hasNext()) {
				Song song = iterator.next(); // must be called before you can call iterator.remove()

				// Lower-casing merges "Artist" and "ARTIST" into one entry, and the first song
				// seen under either spelling stands for both.
				if (!seen.add(song.getArtist().toLowerCase())) iterator.remove();
			}
			
			LinkedHashSet<Song> hs = new LinkedHashSet<Song>();
			hs.addAll(songs);
			songs = new LinkedList<Song>();
			songs.addAll(hs);

			currentArraylist = ArrayHelper.sortArtistsList(ArrayHelper.getIdsFromSongs(songs));
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Collects songs whose artist matches without case and, when albumId is above -1, whose album
	 * id also matches. The sort key is chosen by Constants.currentlySelectedAlbumInArtist, not by
	 * the albumId argument.
	 */
	public static LinkedList<String> createArtistList(String artist,long albumId)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			if(albumId > -1)
			{
				for(int i=songs.size()-1;i>=0;i--){

					if(!songs.get(i).getArtist().equalsIgnoreCase(artist) || songs.get(i).getAlbumId() != albumId) songs.remove(i);
				}
			}
			else
			{
				for(int i=songs.size()-1;i>=0;i--){

					if(!songs.get(i).getArtist().equalsIgnoreCase(artist)) songs.remove(i);
				}
			}
			
			LinkedHashSet<Song> hs = new LinkedHashSet<Song>();
			hs.addAll(songs);
			songs = new LinkedList<Song>();
			songs.addAll(hs);
			
			if(Constants.currentlySelectedAlbumInArtist>-1)currentArraylist = ArrayHelper.sortInnerList(ArrayHelper.getIdsFromSongs(songs), MusicService.localDataBase.getString("sort_inner_artist_album_by"));
			else currentArraylist = ArrayHelper.sortInnerList(ArrayHelper.getIdsFromSongs(songs), MusicService.localDataBase.getString("sort_inner_artist_by"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Returns lower-cased artist names taken from the seen set. The order is whatever HashSet
	 * iteration gives, so the result is not sorted. Removing songs from the copy has no effect on
	 * the result.
	 */
	public static LinkedList<String> createArtistNamesList()
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		// collect artist names without duplicates
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			
			Set<String> seen = new HashSet<String>();

			Iterator<Song> iterator = songs.iterator();
			while(iterator.hasNext()) {
				Song song = iterator.next(); // must be called before you can call iterator.remove()

				if (!seen.add(song.getArtist().toLowerCase())) iterator.remove();
			}

			currentArraylist = new LinkedList<String>(seen);
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Returns ids of songs whose genre matches without case, with duplicates removed, sorted by
	 * the key stored under "sort_inner_genre_by".
	 */
	public static LinkedList<String> createInnerGenreList(Context context,String genre)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			for(int i=songs.size()-1;i>=0;i--){

				if(!songs.get(i).getGenre().equalsIgnoreCase(genre)) songs.remove(i);
			}
			
			LinkedHashSet<Song> hs = new LinkedHashSet<Song>();
			hs.addAll(songs);
			songs = new LinkedList<Song>();
			songs.addAll(hs);

			currentArraylist = ArrayHelper.sortInnerList(ArrayHelper.getIdsFromSongs(songs), MusicService.localDataBase.getString("sort_inner_genre_by"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Uses the same album filter as createAlbumList but removes no duplicates and does not sort,
	 * so ids come back in songsList order.
	 */
	public static List<String> createTempAlbumList(long albumId)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);

			for(int i=songs.size()-1;i>=0;i--){

				if(songs.get(i).getAlbumId() != albumId) songs.remove(i);
			}

			currentArraylist = ArrayHelper.getIdsFromSongs(songs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Uses the same genre filter as createInnerGenreList but removes no duplicates and does not
	 * sort.
	 */
	public static List<String> createTempInnerGenreList(Context context,String genre)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			for(int i=songs.size()-1;i>=0;i--){

				if(!songs.get(i).getGenre().equalsIgnoreCase(genre)) songs.remove(i);
			}

			currentArraylist = ArrayHelper.getIdsFromSongs(songs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Builds Genre objects from the MediaStore genre table plus the custom genres stored in
	 * localDataBase. MediaStore genres are counted by a second query only when trimList is true.
	 * With trimList false, numrec stays 0, so no MediaStore genre passes the test below and only
	 * custom genres appear. Custom genres are counted by matching songsList case-insensitively,
	 * and any with zero songs are dropped. Names are then de-duplicated and the list is sorted by
	 * title.
	 */
	public static LinkedList<Genre> getAllGenres(Context context, boolean trimList)
	{
		LinkedList<Genre> genres = new LinkedList<Genre>();
		try {

			Cursor c = null;
			try {
			    String[] genreProj = new String[] {MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
			    Uri uriGenres = MediaStore.Audio.Genres.getContentUri("external");
			    c = context.getContentResolver().query(uriGenres, genreProj, null, null, null);
			    if (c != null && c.moveToFirst()) {
			    	try {
			    		do {
			    			String genreName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
			    			long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
			            
			    			// genres are only taken from the media store when members are counted
			    			int numrec = 0;
			    			if(trimList){
			    				Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
			    				Cursor tmpCursor = context.getContentResolver().query(uri, null, null, null, null);
			    				// A member query that returns no cursor counts as one member, so
			    				// that genre is kept.
			    				if (tmpCursor != null) {
			    					numrec = tmpCursor.getCount();
			    					tmpCursor.close();
			    				} else numrec=1;
			    			}
			    			// Empty names, and names equal to songAlbumDefaultValue in any case,
			    			// are skipped.
			    			if(numrec>0 && genreName!=null && genreName.length()>0 && !genreName.equalsIgnoreCase(Constants.songAlbumDefaultValue))
			    				genres.add(new Genre(genreName,numrec));
			    		} while (c.moveToNext());
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
			    	c.close();
			    }
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally {
			  if (c != null) c.close();
			}
			
			try {
				ArrayList<String> customGenres = MusicService.localDataBase.getList("custom_genres");
				LinkedList<Song> songsList = new LinkedList<Song>(MusicService.songsList);
				
				
				// This block has its own try, so a failure while reading custom genres still
				// leaves the MediaStore genres in the result.
				if(!customGenres.isEmpty()){
					for(int i=0;i<customGenres.size();i++)
					{
						int numrec = 0;
						
						for(int j=songsList.size()-1;j>=0;j--){

							if(songsList.get(j).getGenre().equalsIgnoreCase(customGenres.get(i))) numrec++;
						}
						
						if(numrec>0)genres.add(new Genre(customGenres.get(i),numrec));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// remove genres with duplicate names
			Set<String> seen = new HashSet<String>();
			// Removes later genres whose name was already seen, so a MediaStore genre beats a
			// custom genre of the same name. The comparison keeps case, so "Rock" and "rock" both
			// stay.
			Iterator<Genre> iterator = genres.iterator();
			while(iterator.hasNext()) {
				if (!seen.add(iterator.next().getName())) iterator.remove();
			}
			genres = sortGenreList(genres);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure outside the inner blocks discards everything and returns an empty list.
			genres = new LinkedList<Genre>();
		}
		return genres;
	}
	
	/**
	 * Returns genre names only. The MediaStore part follows the same trimList rule as
	 * getAllGenres. Custom genres are added without counting songs, so a custom genre with no
	 * songs still appears. The list is de-duplicated with case kept and sorted without case.
	 */
	public static LinkedList<String> getAllSimpleGenres(Context context, boolean trimList)
	{
		LinkedList<String> genresString = new LinkedList<String>();
		try {

			Cursor c = null;
			try {
			    String[] genreProj = new String[] {MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
			    Uri uriGenres = MediaStore.Audio.Genres.getContentUri("external");
			    c = context.getContentResolver().query(uriGenres, genreProj, null, null, null);
			    if (c != null && c.moveToFirst()) {
			    	try {
			    		do {
			    			String genreName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
			    			long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
			            
			    			// genres are only taken from the media store when members are counted
			    			int numrec = 0;
			    			if(trimList){
			    				Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
			    				Cursor tmpCursor = context.getContentResolver().query(uri, null, null, null, null);
			    				if (tmpCursor != null) {
			    					numrec = tmpCursor.getCount();
			    					tmpCursor.close();
			    				} else numrec=1;
			    			}
			    			if(numrec>0 && genreName!=null && genreName.length()>0 && !genreName.equalsIgnoreCase(Constants.songAlbumDefaultValue))
			    				genresString.add(genreName);
			    		} while (c.moveToNext());
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
			    	c.close();
			    }
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally {
			  if (c != null) c.close();
			}
			
			// This read is not inside its own try. If it fails, control reaches the outer catch
			// and the MediaStore genres already collected are lost as well.
			ArrayList<String> customGenres = MusicService.localDataBase.getList("custom_genres");
			
			
			if(!customGenres.isEmpty()){
				for(int i=0;i<customGenres.size();i++)
				{
					genresString.add(customGenres.get(i));
				}
			}

			LinkedHashSet<String> hs = new LinkedHashSet<String>();
			hs.addAll(genresString);
			genresString = new LinkedList<String>();
			genresString.addAll(hs);
			genresString = sortSimpleGenreList(genresString);
		} catch (Exception e) {
			e.printStackTrace();
			genresString = new LinkedList<String>();
		}
		return genresString;
	}
	
	/**
	 * Filters songsList to the artist, matching without case, and keeps the first song for each
	 * album id. With sort true it returns those song ids ordered by album. With sort false it
	 * returns the distinct album names as HashSet order gives them.
	 */
	public static LinkedList<String> getArtistAlbumGridList(String artist,boolean removeUnknownAlbums,boolean sort)
	{
		LinkedList<String> currentArraylist = new LinkedList<String>();
		try {
			LinkedList<Song> songs = new LinkedList<Song>(MusicService.songsList);
			
				for(int i=songs.size()-1;i>=0;i--){

					if(!songs.get(i).getArtist().equalsIgnoreCase(artist)) songs.remove(i);
				}
				if(removeUnknownAlbums)
				{
					for(int i=songs.size()-1;i>=0;i--){

						// Songs whose album equals songAlbumDefaultValue, ignoring case, are
						// dropped only when asked.
						if(songs.get(i).getAlbum().equalsIgnoreCase(Constants.songAlbumDefaultValue)) songs.remove(i);
					}
				}
			
				Set<Long> seen = new HashSet<Long>();
				Set<String> seenNames = new HashSet<String>();

				Iterator<Song> iterator = songs.iterator();
				while(iterator.hasNext()) {
					Song song = iterator.next(); // must be called before you can call iterator.remove()
					
					if (!seen.add(song.getAlbumId())) iterator.remove();
					
					// Each song's name is recorded here, including songs just removed for a
					// repeated album id. So two ids carrying different album names still
					// contribute both names.
					seenNames.add(song.getAlbum());
				}
				LinkedHashSet<Song> hs = new LinkedHashSet<Song>();
				hs.addAll(songs);
				songs = new LinkedList<Song>();
				songs.addAll(hs);

				if(sort)
				{
					currentArraylist = ArrayHelper.sortAlbumsList(ArrayHelper.getIdsFromSongs(songs));
				}
				else
				{
					currentArraylist = new LinkedList<String>(seenNames);
				}
			} catch (Exception e) {
			e.printStackTrace();
		}
		return currentArraylist;
	}
	
	/**
	 * Returns the song id that stands for the artist's first album in album order, with unknown
	 * albums excluded. If the artist has no such album, get(0) throws, and the catch leads to
	 * null.
	 */
	public static String getFirstArtistAlbum(String artist)
	{
		try {
			
			List<String> artists = getArtistAlbumGridList(artist, true, true);
			return artists.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * A null list gives null, not an empty list. An element that throws, such as a null Song, is
	 * skipped, so the result can be shorter than the input.
	 */
	public static LinkedList<String> getIdsFromSongs(List<Song> array)
	{
		if(array == null){Log.d(TAG,"getIdsFromSongs array is null");return null;}
		LinkedList<String> fileList = new LinkedList<String>();
		
		for(int i=0;i<array.size();i++)
		{
			try {
				fileList.add(array.get(i).getId());
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
		return fileList;
	}
	
	

	/**
	 * Looks up the id in songsMap. Null comes back when the map is absent or the id is not in it.
	 */
	public static Song getSongFromId(String songId)
	{
		if(MusicService.songsMap == null){Log.d(TAG,"getSongFromId songsMap is null");return null;}
		return MusicService.songsMap.get(songId);
	}
	
	/**
	 * Scans songsList for a path match that ignores case, and returns the first match or null.
	 */
	public static Song getSongFromPath(String songPath)
	{
		try {
			if(MusicService.songsList == null){Log.d(TAG,"getSongFromPath songsList is null");return null;}
			for(int i=0;i<MusicService.songsList.size();i++)
	        {
				if(MusicService.songsList.get(i).getPath().equalsIgnoreCase(songPath))
	        	{
					return MusicService.songsList.get(i);
	        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}
	
	/**
	 * Ids with no Song in songsMap are dropped. Because every sort helper goes through this
	 * method, sorting also removes unknown ids.
	 */
	public static LinkedList<Song> getSongsFromIds(final LinkedList<String> array)
	{
		if(array == null)return null;
		LinkedList<Song> fileList = new LinkedList<Song>();
		
		for(int i=0;i<array.size();i++)
		{
			try {
				Song tmpSong = getSongFromId(array.get(i));
				if(tmpSong != null) fileList.add(tmpSong);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileList;
	}
	
	/**
	 * Rebuilds songsShuffle as a de-duplicated, shuffled copy of playingSongsList. Nothing happens
	 * when context is null, shuffle is off or there is no playing list.
	 */
	public static void handleShuffleArray(Context context)
	{
		try {
			Log.i(TAG,"handleShuffleArray");
			if(context == null || !Constants.isShuffle || MusicService.playingSongsList == null){
				Log.i(TAG,"no shuffle needed");
				return;
			}
			LinkedHashSet<String> hs = new LinkedHashSet<String>();
			hs.addAll(MusicService.playingSongsList);
			MusicService.songsShuffle = new LinkedList<String>();
			MusicService.songsShuffle.addAll(hs);
			MusicService.songsShuffle = shuffleArray(MusicService.songsShuffle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches Song ids exactly and returns the first position or -1. A null id or a null or empty
	 * list is logged and gives -1.
	 */
	public static int indexOf(LinkedList<Song> array, String object)
	{
		try {
			if(object == null || array == null || array.isEmpty()){Log.i(TAG,"object or array are null");return -1;}

			for(int i=0;i<array.size();i++)
	        {
				
				if(object.equals(array.get(i).getId()))
	        	{
					return i;
	        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return -1;
	}
	
	public static int indexOfAlbum(LinkedList<Song> array, Long object)
	{
		if(object == null || array == null) return -1;
        else
		{
        	try {
		        for(int i=0;i<array.size();i++)
		        {
		        	if(Long.valueOf(object)==array.get(i).getAlbumId())
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
		return -1;
	}
	
	/**
	 * The object is cast to String, so any other type throws ClassCastException, and the catch
	 * returns -1. The match ignores case.
	 */
	public static int indexOfArtist(LinkedList<Song> array, Object object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		        for(int i=0;i<array.size();i++)
		        {
		        	if(((String)object).equalsIgnoreCase(array.get(i).getArtist()))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
		    	e.printStackTrace();
		    }
        }
        return -1;
	}
	
	/**
	 * Matches with equals, so case counts and the object's own equals method decides.
	 */
	public static int indexOfGenre(LinkedList<String> array, Object object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equals(array.get(i)))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
		    	e.printStackTrace();
		    }
        }
        return -1;
	}
	
	/**
	 * Each element is cast to PlayList. A non-PlayList element before the match throws, and the
	 * result is -1 even if a later element would have matched.
	 */
	public static int indexOfPlaylistById(LinkedList<?> array, String object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		      
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equals(((PlayList)array.get(i)).getId()))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
		    	e.printStackTrace();
		    }
        }
        return -1;
	}
	
	/**
	 * Compares names exactly, with case.
	 */
	public static int indexOfPlaylistByName(LinkedList<?> array, String object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		       
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equals(((PlayList)array.get(i)).getName()))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
		    	e.printStackTrace();
		    }
        }
        return -1;
	}
	
	public static int indexOfSongById(LinkedList<Song> array, String object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equals(array.get(i).getId()))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        return -1;
	}
	
	public static int indexOfSongByIdInIds(LinkedList<String> array, String object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equals(array.get(i)))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        return -1;
	}
	
	/**
	 * A song matches when either its main path or its sub-item path equals the given string
	 * exactly.
	 */
	public static int indexOfSongByPath(LinkedList<Song> array, String object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equals(array.get(i).getPath()) || object.equals(array.get(i).getSubItemPath()))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        return -1;
	}
	
	/**
	 * Elements are cast to StreamingPlaylistItem, and ids are compared without case.
	 */
	public static int indexOfStreamingPlaylistById(ArrayList<?> array, String object)
	{
		if(object == null || array == null) return -1;
		else
		{
        	try {
		      
		        for(int i=0;i<array.size();i++)
		        {
		        	if(object.equalsIgnoreCase(((StreamingPlaylistItem)array.get(i)).getId()))
		        	{
		        		return i;
		        	}
		        }
        	} catch (Exception e) {
		    	e.printStackTrace();
		    }
        }
        return -1;
	}
	
	/**
	 * Removes the first occurrence of the song's id, resets that song's queue id to 0, then
	 * renumbers every remaining queued song from 1. For example, removing b from [a,b,c] leaves
	 * a=1 and c=2. A null song, or a queued id with no Song, throws, and renumbering stops at that
	 * point.
	 */
	public static void removeSongFromQueue(Song song)
	{
	
		try {
			
			if(MusicService.queueList == null || MusicService.queueList.size() == 0)return;
			MusicService.queueList.remove(song.getId());
			song.setQueueId(0);
			Log.d(TAG,"removeSongFromQueue queueList queue Id - "+song.getQueueId());
			// renumber the remaining queued songs
			for(int i=0;i<MusicService.queueList.size();i++){
				getSongFromId(MusicService.queueList.get(i)).setQueueId((i+1));
				Log.d(TAG,"removeSongFromQueue queueList queue Id - "+getSongFromId(MusicService.queueList.get(i)).getQueueId());
			}
			Log.d(TAG,"queueList - "+MusicService.queueList.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fisher–Yates shuffle done in place: for each position i from the end down to 1, swap it with
	 * a random position in [0, i]. The same list object is returned.
	 */
	public static LinkedList<String> shuffleArray(LinkedList<String> array)
	{
		try {
			Random rnd = new Random();
		    for (int i = array.size()-1; i > 0; i--)
		    {
		      int index = rnd.nextInt(i+1);
		      // Simple swap
		      String a = array.get(index);
		      array.set(index, array.get(i));
		      array.set(i, a);
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * Synchronized on the class, so only one rebuild of songsShuffle runs at a time. If
	 * playingSongsList is missing, it is first taken from currentSongsList, or else built from
	 * songsList. An empty playingSongsList makes the get(0) in the log throw, and songsShuffle is
	 * not rebuilt.
	 */
	public synchronized static void songsShuffleTask()
	{
		try {
			// This assigns a reference, not a copy. Both fields then point at the same list, so a
			// change made through one shows through the other.
			if(MusicService.playingSongsList == null && MusicService.currentSongsList != null)MusicService.playingSongsList = MusicService.currentSongsList;
			else if(MusicService.playingSongsList == null && MusicService.songsList != null)
			{
				MusicService.currentSongsList = getIdsFromSongs(MusicService.songsList);
				MusicService.playingSongsList = MusicService.currentSongsList;
			}
			Log.d(TAG,"First song in list before shuffle "+MusicService.playingSongsList.get(0));
			
			LinkedHashSet<String> hs = new LinkedHashSet<String>();
			hs.addAll(MusicService.playingSongsList);
			MusicService.songsShuffle = new LinkedList<String>();
			MusicService.songsShuffle.addAll(hs);
			MusicService.songsShuffle = shuffleArray(MusicService.songsShuffle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps ids to Songs, sorts them by album, then maps back to ids. On failure the input list is
	 * returned unchanged.
	 */
	public static LinkedList<String> sortAlbumsList(LinkedList<String> array)
	{
		LinkedList<String> fileList = array;
		try {
	    	Comparator<Song> comparator;
	    	LinkedList<Song> tempArray = getSongsFromIds(array);
	    	
	    	comparator = Song.getComparator(Song.SortParameter.ALBUM_ASCENDING);
	    	
			Collections.sort(tempArray, comparator);
			fileList = getIdsFromSongs(tempArray);
	    } catch (Exception e) {
	    	e.printStackTrace();
		}

		return fileList;
	}
	
	/**
	 * Maps ids to Songs, sorts them by artist, then maps back to ids. On failure the input list is
	 * returned unchanged.
	 */
	public static LinkedList<String> sortArtistsList(LinkedList<String> array)
	{
		LinkedList<String> fileList = array;
		
		try {
	    	Comparator<Song> comparator;
	    	LinkedList<Song> tempArray = getSongsFromIds(array);
	    	
	    	comparator = Song.getComparator(Song.SortParameter.ARTIST_ASCENDING);
	
	    	Collections.sort(tempArray, comparator);
			
			fileList = getIdsFromSongs(tempArray);
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
		
		return fileList;
	}
	
	/**
	 * Removes equal folders, then sorts a new list. The key "name" sorts by title. Any other key
	 * sorts by number and then reverses, so the largest numbers come first and folders with equal
	 * numbers swap their relative order.
	 */
	public static LinkedList<MediaFolder> sortFolderList(LinkedList<MediaFolder> array,String sort)
	{
		if(array == null || array.isEmpty())return array;
		LinkedHashSet<MediaFolder> hs = new LinkedHashSet<MediaFolder>();
		hs.addAll(array);

		array = new LinkedList<MediaFolder>();
		array.addAll(hs);

		if(sort.equalsIgnoreCase("name"))
		{
			try {
				Collections.sort(array, MediaFolder.getComparator(MediaFolder.SortParameter.TITLE_ASCENDING));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	} 
    	else 
    	{
    		try {
				Collections.sort(array, MediaFolder.getComparator(MediaFolder.SortParameter.NUMBER_ASCENDING));
				Collections.reverse(array);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		
		
		return array;
	}
	
	/**
	 * Sorts the given list in place and returns the same list.
	 */
	public static LinkedList<Genre> sortGenreList(LinkedList<Genre> array)
	{
		try {
			Collections.sort(array, Genre.getComparator(Genre.SortParameter.TITLE_ASCENDING));
		}
		catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return array;
	}
	
	/**
	 * Chooses a comparator from the key: "name", "number", "date", albumTag, artistTag or "queue".
	 * Any other key sorts by title. Collections.sort is stable, so the reverse done for "date"
	 * before sorting only changes the order among songs whose dates compare as equal.
	 */
	public static LinkedList<String> sortInnerList(LinkedList<String> array,String sort)
	{
		LinkedList<String> fileList = array;
		
		try {
			if(array == null || array.isEmpty())return fileList;
			Comparator<Song> comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);
			LinkedList<Song> tempArray = getSongsFromIds(array);
			
			
			
			if(sort.equalsIgnoreCase("name")){
				try {
					comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);				
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	} 
	    	else if(sort.equalsIgnoreCase("number"))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.NUMBER_ASCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else if(sort.equalsIgnoreCase("date"))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.DATE_DESCENDING);
	    			Collections.reverse(tempArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else if(sort.equalsIgnoreCase(Constants.albumTag))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.ALBUM_ASCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else if(sort.equalsIgnoreCase(Constants.artistTag))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.ARTIST_ASCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
			else if(sort.equalsIgnoreCase("queue"))
	    	{
				try {
					comparator = Song.getComparator(Song.SortParameter.QUEUE_ASCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    		
	    		Collections.sort(tempArray, comparator);
				fileList = getIdsFromSongs(tempArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}
	
	/**
	 * Chooses a comparator like sortInnerList, but without "number" or "queue". "date" and
	 * "date_added" use the same comparator, and "date_added" reverses the sorted result
	 * afterwards, so the two keys give opposite orders.
	 */
	public static LinkedList<String> sortList(LinkedList<String> array,String sort)
	{
		LinkedList<String> fileList = array;
		
		try {
			
			if(array == null || array.isEmpty())return fileList;
			Comparator<Song> comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);
			LinkedList<Song> tempArray = getSongsFromIds(array);
			
			
			if(sort.equalsIgnoreCase("name")){
				try {
					comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);				
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	} 
	    	else if(sort.equalsIgnoreCase("date_added"))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.DATE_DESCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else if(sort.equalsIgnoreCase("date"))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.DATE_DESCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else if(sort.equalsIgnoreCase(Constants.albumTag))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.ALBUM_ASCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else if(sort.equalsIgnoreCase(Constants.artistTag))
	    	{
	    		try {
	    			comparator = Song.getComparator(Song.SortParameter.ARTIST_ASCENDING);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    		
	    		Collections.sort(tempArray, comparator);
				fileList = getIdsFromSongs(tempArray);
				if(sort.equalsIgnoreCase("date_added"))Collections.reverse(fileList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}
	
	/**
	 * Sorts by the key stored under "sort_inner_playlist_by". A null or empty list is returned as
	 * it is.
	 */
	public static LinkedList<String> sortPlayListSongs(LinkedList<String> array)
	{
		LinkedList<String> fileList = array;
		
		try {	
			if(array != null && !array.isEmpty())
			{
				fileList = sortInnerList(array, MusicService.localDataBase.getString("sort_inner_playlist_by"));
			}
	    }
		catch (Exception e) {
	    	e.printStackTrace();
		}
		return fileList;
	}
	
	/**
	 * Removes equal playlists and sorts a new list by the given parameter, so the caller's list
	 * keeps its order. On failure the list as it stood at that point is returned.
	 */
	public static LinkedList<PlayList> sortPlayLists(LinkedList<PlayList> array,final PlayList.SortParameter sort)
	{
		try {
			
			if(array == null || array.isEmpty())return array;
			LinkedHashSet<PlayList> hs = new LinkedHashSet<PlayList>();
			hs.addAll(array);

			array = new LinkedList<PlayList>();
			array.addAll(hs);
	    	
			Collections.sort(array, PlayList.getComparator(sort));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return array;
	}
	
	/**
	 * Sorts in place, ignoring case, and returns the same list.
	 */
	public static LinkedList<String> sortSimpleGenreList(LinkedList<String> array)
	{
		try {
			Collections.sort(array, String.CASE_INSENSITIVE_ORDER);
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * Works only when StreamingHelper.isStreamingPossible accepts the playlist; otherwise the
	 * playlist comes back untouched. Repeated stations are removed first. The key "vote" sorts by
	 * votes and reverses, which puts the highest first; any other key sorts by title. If sorting
	 * fails, the de-duplicated list is still stored.
	 */
	public static StreamingPlaylist sortStreamingPlayListStations(StreamingPlaylist streamingPlaylist)
	{
		// remove duplicate stations before sorting
		if(StreamingHelper.isStreamingPossible(null, streamingPlaylist)){
			LinkedHashSet<StreamingPlaylistItem> hs = new LinkedHashSet<StreamingPlaylistItem>();
			hs.addAll(streamingPlaylist.getPlaylistItems());
			LinkedList<StreamingPlaylistItem> objectsDup = new LinkedList<StreamingPlaylistItem>();
			objectsDup.addAll(hs);
			try {
				if(MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")){
					Collections.sort(objectsDup, StreamingPlaylistItem.getComparator(StreamingPlaylistItem.SortParameter.VOTES_ASCENDING));
					Collections.reverse(objectsDup);
				}
				else
					Collections.sort(objectsDup, StreamingPlaylistItem.getComparator(StreamingPlaylistItem.SortParameter.TITLE_ASCENDING));
			} catch (Exception e) {
				e.printStackTrace();
			}
			streamingPlaylist.setPlaylistItems(objectsDup);		
		}
		
		return streamingPlaylist;
	}
	
	/**
	 * Splits the input into numPart parts whose sizes differ by at most one, with the larger parts
	 * first. For example, 10 items in 3 parts give sizes 4, 3 and 3. With fewer items than parts,
	 * fewer parts come back: 2 items in 5 parts give two parts of 1. A numPart of 0 divides by
	 * zero, and the catch returns an empty list.
	 */
	public static <T> List<List<T>> splitArrayIntoParts(final List<T> input, final int numPart) 
    {
		List<List<T>> output = new ArrayList<List<T>>();
		
		try {
			int portionSize = input.size() / numPart;
	        
	        int overFlow = input.size() % numPart;
	        
	        int listSize = input.size();
	        
	        int end;
	        // the first parts take one extra element each until the remainder is used up
	        for (int i = 0; i < listSize; i = end) 
	        {
	            int currentSize = portionSize;
	            if (overFlow > 0)
	            {
	                 currentSize++;
	                 overFlow--;
	            }
	            end = i + currentSize;
	            // Each part is a new ArrayList copied from the subList, so later changes to the
	            // input do not reach the parts.
	            output.add(new ArrayList<T>(input.subList(i, Math.min(listSize, end))));                        
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return output;
    }
	
	/**
	 * Two passes over the ids in songPaths. The first pass finds each id's MediaStore _ID and sets
	 * the override flag on the matching Song and on the selected song. It tries
	 * StorageHelper.getAudioMediaUri() first and falls back to MEDIA_CONTENT_URI when the cursor
	 * is null, empty or the query throws. The second pass writes the flag into each row's BOOKMARK
	 * column.
	 */
	public static void updateSongsListDataTask(Context context,LinkedList<String> songPaths,boolean doOverride432) 
	{
		int count = 0;

		Uri contentUri = null;
		Cursor searchCircleCursor = null;
        try {
        	 // Row ids are kept in a parallel array, index for index with songPaths. A slot stays
        	 // at its default of 0 when its id is not found.
        	 int[] ids = new int[songPaths.size()];

        	 for(int i=0;i<songPaths.size();i++)
        	 {
        		 String[] projection = new String[] {         		 
        	     		 		MediaStore.Audio.Media._ID
        	        	};
        		 try {
        			 contentUri = StorageHelper.getAudioMediaUri();
        			 searchCircleCursor = SongsQueryManager.getSpecificSongCursorById(context, contentUri,projection,songPaths.get(i));
        			 if(searchCircleCursor == null)
        			 {
        				 contentUri = StorageHelper.MEDIA_CONTENT_URI;
        				 searchCircleCursor = SongsQueryManager.getSpecificSongCursorById(context, contentUri,projection,songPaths.get(i));
        			 }
        			 else if(searchCircleCursor.getCount() == 0)
        			 {
        				 // The empty cursor from the first source is closed before it is replaced
        				 // by the fallback query.
        				 searchCircleCursor.close();
        				 contentUri = StorageHelper.MEDIA_CONTENT_URI;
        				 searchCircleCursor = SongsQueryManager.getSpecificSongCursorById(context, contentUri,projection,songPaths.get(i));
        			 }
        		 } catch (Exception e) {
        			contentUri = StorageHelper.MEDIA_CONTENT_URI;
        			searchCircleCursor = SongsQueryManager.getSpecificSongCursorById(context, contentUri,projection,songPaths.get(i));
        		 }
        		 
        		 if(searchCircleCursor != null){

	            	// No matching row: the cursor is closed and the Song's flag is left unchanged.
	            	if (searchCircleCursor.getCount() == 0) searchCircleCursor.close();
	            	else
		        	{
	            		try {
	            			searchCircleCursor.moveToFirst();
	    	                ids[i]=searchCircleCursor.getInt(searchCircleCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
	    	                searchCircleCursor.close();
	    	                getSongFromId(songPaths.get(i)).setOverride432(doOverride432);
	    	                if(Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getId().equals(songPaths.get(i)))Constants.selectedSongToPlay.setOverride432(doOverride432);
	    	                
	    	            }
	            		catch (Exception e) {
	            			e.printStackTrace();
						}
		           	}
        		 }
        	}

            // Writes "OVERRIDE_432" or "DONT_OVERRIDE_432" to BOOKMARK, chosen by doOverride432,
            // with one update per entry of songPaths.
            while (count < songPaths.size()) 
            {
            	Uri contentUri2= ContentUris.withAppendedId(contentUri,ids[count]);
            	ContentValues tempContent = new ContentValues();
      
            	if(!doOverride432)
	            {
	                tempContent.put(MediaStore.Audio.Media.BOOKMARK,"DONT_OVERRIDE_432");
	            }
	            else 
	            {
	            	tempContent.put(MediaStore.Audio.Media.BOOKMARK,"OVERRIDE_432");
	            }
            	
            	context.getContentResolver().update(contentUri2, tempContent, null, null);

                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the last cursor if a failure left it open.
        if(searchCircleCursor !=null)
        {
        	searchCircleCursor.close();
        }
    }
}
