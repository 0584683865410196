/*
 * Runs background jobs for the music player: each queued intent carries an integer command that
 * onHandleWork maps to one task, such as a song scan, a folder load, a lyrics read, search or
 * write, a recents insert, a playlist header collage or an extra-data pass. The tasks read and
 * write static state shared with MusicService and Constants (the song lists, the selected song,
 * the scan flags and the local key-value store). Most tasks end by sending a broadcast through
 * MediaBroadcastManager so the UI can refresh. Almost every step catches its own exceptions and
 * prints them, so a failing task does not stop the dispatch.
 */
package managers.background;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import com.pelvinix.music_pitcher.MusicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import managers.UI.ImagesHelper;
import managers.UI.MediaBroadcastManager;
import managers.UI.WidgetUiHelper;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.SongsQueryManager;

import objects.Constants.ASYNC_TYPE;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import static com.pelvinix.music_pitcher.MusicService.currentSongsList;
import static com.pelvinix.music_pitcher.MusicService.localDataBase;
import static com.pelvinix.music_pitcher.MusicService.songsList;
import static objects.Constants.currentFolder;
import static objects.Constants.isInSD;
import static objects.Constants.isScanning;
import static objects.Constants.isScanningExtras;
import static objects.Constants.selectedSongToPlay;

public class AsyncManager extends MyServiceImpl2
{
    /**
     * Job id that enqueueWork passes with every intent, so all work for this class goes under one
     * id.
     */
    public static final int JOB_ID = 528;
    private static String TAG = AsyncManager.class.getName();



    /**
     * Static entry point callers use to queue an intent for this class; an exception while
     * enqueuing is printed and the work is dropped.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, AsyncManager.class, JOB_ID, work);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads extra song data in batches of 100, but only when neither a full scan nor another
     * extras pass is running and songsList exists. isScanningExtras is set first so a second
     * request arriving meanwhile is ignored.
     */
    private void getSongsExtras(){
        try
        {
            if(!isScanning && !isScanningExtras && songsList != null) {
                isScanningExtras = true;

                // The copy keeps the subList views below stable even if songsList is replaced or
                // changed while the batches run.
                List<Song> listToDivide = new ArrayList<>(songsList);
                List<List<Song>> subsets = new ArrayList<>();
                int chunkLength = 100;

                // For example, 250 songs give three batches: indexes 0 to 99, 100 to 199 and 200
                // to 249; Math.min keeps the last batch from running past the end.
                for (int i = 0; i < listToDivide.size(); i += chunkLength) {
                    //add new subset to list
                    subsets.add(listToDivide.subList(i, Math.min(listToDivide.size(), i + chunkLength)));
                }

                // Latching flag: once any batch reports changed album art it stays true, and later
                // batches still run but their result is ignored.
                boolean albumArtChanged = false;
                for(int i = 0 ; i < subsets.size(); i++){
                    try
                    {
                        if(!albumArtChanged){
                            albumArtChanged = SongsQueryManager.getSongsExtraData(this, subsets.get(i));
                        }
                        else {
                            SongsQueryManager.getSongsExtraData(this, subsets.get(i));
                        }
                    }
                    catch (Exception e2){e2.printStackTrace();}
                }

                // Store key is set after all batches, whether or not any art changed.
                localDataBase.putBoolean("loading_extras_again", true);
                isScanningExtras = false;

                // The UI broadcast goes out only when at least one batch reported changed album
                // art.
                if(albumArtChanged){
                    MediaBroadcastManager.finisSongsExtrasUIBroadcast(this, albumArtChanged);
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Builds a collage from the album art of the first songs in currentSongsList and broadcasts it
     * as JPEG bytes, or null when there is no usable image or anything fails.
     */
    private void tryCreatePlayListHeader(){
        try
        {
            //prepare
            ArrayList<Bitmap> bitmaps = new ArrayList<>(currentSongsList.size());
            // At most four thumbnails are used; a list of two songs gives two. A null
            // currentSongsList throws here and ends in the null broadcast of the catch block.
            int playListSize = 4;
            if(currentSongsList.size() < 4){
                playListSize = currentSongsList.size();
            }

            //create list of bitmaps
            for(int i = 0 ; i < playListSize; i++){

                try
                {
                    // Songs that cannot be found, or whose thumbnail is null, empty or recycled,
                    // are skipped, so fewer than playListSize bitmaps may reach combineAlbumArt.
                    Song song = ArrayHelper.getSongFromId(currentSongsList.get(i));

                    if(song != null){
                        Bitmap bitmap = song.getThumbAlbumArtBitmap(this);
                        if(bitmap != null && bitmap.getByteCount() > 0 && !bitmap.isRecycled()){
                            bitmap = ImagesHelper.rescaleBitmap(true, bitmap);
                            bitmaps.add(bitmap);
                        }
                    }
                }
                catch (Exception e){e.printStackTrace();}
            }

            //create album art for listView songs
            Bitmap finalBitmap = ImagesHelper.combineAlbumArt(bitmaps);

            // A null or zero-byte collage is reported to listeners as null instead of image bytes.
            if(finalBitmap != null && finalBitmap.getByteCount() > 0){

                //rescale bitmap and convert to byte array for the broadcast
                finalBitmap = ImagesHelper.rescaleBitmap(true, finalBitmap);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 100 JPEG; the rescale just before it sets the pixel size of the bytes
                // that are sent.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] finalBitmapArray = bos.toByteArray();

                MediaBroadcastManager.combinedPlaylistAlbumsUIBroadcast(this, finalBitmapArray);
            }
            else {

                MediaBroadcastManager.combinedPlaylistAlbumsUIBroadcast(this, null);
            }
        }
        catch (Exception e){

            e.printStackTrace();
            // Listeners still get a null reply after a failure, so they are not left waiting for a
            // header.
            try
            {
                MediaBroadcastManager.combinedPlaylistAlbumsUIBroadcast(this, null);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Finds the index of selectedSongToPlay in currentSongsList and broadcasts it. When the list
     * is null, the selected song is null or its id is absent, position stays -1 and nothing is
     * sent.
     */
    public void listItemSelectedTask(){
        try
        {
            int position = -1;
            //get this song position in current list index
            if(currentSongsList != null) {
                try
                {
                    position = currentSongsList.indexOf(selectedSongToPlay.getId());
                }
                catch (Exception e1){e1.printStackTrace();}
            }
            //notify fragments
            if(position >= 0)
                MediaBroadcastManager.selectSongUIBroadcast(this, position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Queries the songs in currentFolder, with isInSD passed through; any results or broadcasts
     * come from SongsQueryManager.
     */
    public void loadMusicInFoldersTask(){
        try
        {
            SongsQueryManager.getAllSongsInSpecificFolder(this, currentFolder, false, isInSD);
        }
        catch (Exception e){e.printStackTrace();}
    }

    //Lyrics
    public void lyricsLoadTask(){
        // Reads the lyrics of the selected song from its audio tag, then on Android 10 (API 29)
        // and up replaces that value with selectedSongToPlay.getLyrics. The result, possibly null,
        // is always broadcast.
        String song = null;

        try
        {
            AudioFile file = AudioFileIO.read(new File(selectedSongToPlay.getPath()));
            Tag tag = SongsMetaDataHelper.getAudioTag(file, selectedSongToPlay.getPath());
            song = tag.getFirst(FieldKey.LYRICS);
        }
        catch (Exception e){e.printStackTrace();}

        try
        {
            // A failure in the second read keeps the tag value from the first; a failure in both
            // leaves null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                song = selectedSongToPlay.getLyrics(this);
            }
        }
        catch (Exception e){e.printStackTrace();}

        Log.d("lyricsLoadTask", "lyricsText: " + song);

        //update fragments
        MediaBroadcastManager.lyricsScanUIBroadcast(this, song);
    }

    /**
     * Looks up lyrics for the selected song's artist and title over HTTP; lyrics starts as an
     * empty string, so that is what gets broadcast when the request or parsing fails.
     */
    public void lyricsSearchTask(){

        String lyrics = "";

        try {
            String artist = selectedSongToPlay.getArtist();
            String title = selectedSongToPlay.getTitle();

            // Artist and title are URL-encoded as UTF-8 so spaces and symbols survive as query
            // parameters.
            String getApiUrl = "http://api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist=" + URLEncoder.encode(artist, "UTF-8") + "&song=" + URLEncoder.encode(title, "UTF-8");
            Log.d("checkForMissingLyricsTask", "URL - " + getApiUrl);

            //response holds a status and the returned body
            String response[] = NetworkHelper.createGETRequest(this, getApiUrl, null);
            // NetworkHelper returns a two-item array: index 0 is a status, compared without case
            // to "error", and index 1 is the response body.
            if(response != null && !response[0].equalsIgnoreCase("error")){
                try
                {
                    Log.d("Response From Server On Existing Detilas", response[1]);
                    lyrics = SongsMetaDataHelper.parseLyricsAnswer(response[1]);
                    Log.d(TAG, "lyrics: " + lyrics);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){e.printStackTrace();}

        // Sent on every path, so the search screen always receives a result, even if it is empty.
        MediaBroadcastManager.lyricsSearchUIBroadcast(this, lyrics);
    }

    /**
     * Sets the LYRICS field of the selected song's tag to the given text and saves the file. The
     * broadcast afterwards carries the requested text even when the write failed.
     */
    public void lyricsUpdateTask(final String lyrics){
        try {
            AudioFile file = AudioFileIO.read(new File(selectedSongToPlay.getPath()));

            Log.d(TAG, lyrics);
            // The tag comes from SongsMetaDataHelper for this file and path; the field must be set
            // before commit and write, or the old lyrics are saved.
            SongsMetaDataHelper.getAudioTag(file, selectedSongToPlay.getPath()).setField(FieldKey.LYRICS, lyrics);
            file.commit();

            AudioFileIO.write(file);
        }
        catch (Exception e){e.printStackTrace();}

        MediaBroadcastManager.lyricsUpdateUIBroadcast(this, lyrics);
    }

    /**
     * Asks SongsQueryManager to pick the next song and broadcasts its id, or null when there is
     * none.
     */
    public void nextSongTask(){
        try
        {
            Song newSelectedSongToPlay = SongsQueryManager.decideNextSongIfExists(this);

            //send to manager and fragments the info about new selected song
            String songId = null;
            if(newSelectedSongToPlay != null){
                songId = newSelectedSongToPlay.getId();
            }

            MediaBroadcastManager.nextSongUIBroadcast(this, songId);
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Dispatches one queued intent. Intents carrying inner_async_callback_action run one task
     * chosen by the command value; otherwise intents carrying inner_widget_callback_action refresh
     * the widget.
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        try
        {
            if(intent.hasExtra("inner_async_callback_action")) {

                Log.d(TAG, "intent has extra: " + "inner_async_callback_action");

                //intent extras
                int intentExtraCommand = intent.getIntExtra("inner_async_callback_action", -1);
                // Strings and booleans are optional parameters for some commands; a missing array
                // arrives as null and each branch checks for it.
                Log.d(TAG, "intentExtraCommand: " + intentExtraCommand);
                String[] intentExtraStrings = intent.getStringArrayExtra("inner_async_callback_strings");
                boolean[] intentExtraBooleans = intent.getBooleanArrayExtra("inner_async_callback_booleans");
                intent.getExtras().getParcelable("inner_async_callback_paracelable");

                // Commands are compared to ASYNC_TYPE values one after another; a value that
                // matches none, such as the -1 default, does nothing.
                if(intentExtraCommand == ASYNC_TYPE.SONG_SCAN.getValue()){

                    // Skips the scan while one is running; songsScanTask checks the same flag
                    // again.
                    if(!isScanning) {
                        songsScanTask();
                    }
                }
                else if(intentExtraCommand == ASYNC_TYPE.FILES_SCAN.getValue()){

                    loadMusicInFoldersTask();
                }
                else if(intentExtraCommand == ASYNC_TYPE.RADIO_SCAN.getValue()){
                    //nothing to do
                }
                else if(intentExtraCommand == ASYNC_TYPE.SONG_SELECT.getValue()) {

                    listItemSelectedTask();
                }
                //Lyrics
                else if(intentExtraCommand == ASYNC_TYPE.LYRICS_LOAD.getValue()){

                    lyricsLoadTask();
                }
                else if(intentExtraCommand == ASYNC_TYPE.LYRICS_SEARCH.getValue()) {

                    lyricsSearchTask();
                }
                else if(intentExtraCommand == ASYNC_TYPE.LYRICS_UPDATE.getValue()) {
                    // The first string is the new lyrics text; without one, null is passed on to
                    // the tag write.
                    if(intentExtraStrings != null && intentExtraStrings.length > 0){
                        lyricsUpdateTask(intentExtraStrings[0]);
                    }
                    else {
                        lyricsUpdateTask(null);
                    }
                }
                else if(intentExtraCommand == ASYNC_TYPE.LOAD_NEXT_SONG.getValue()){
                    // The next song is chosen only when a song with an id is selected and
                    // MusicPlayingHelper does not report the radio as active.
                    if(selectedSongToPlay != null && selectedSongToPlay.getId() != null &&
                            !MusicPlayingHelper.isRadioActive(selectedSongToPlay, TAG))
                        nextSongTask();
                }
                //Recents
                else if(intentExtraCommand == ASYNC_TYPE.RECENT_INSERT.getValue()) {

                    if(intentExtraStrings != null && intentExtraStrings.length > 0){
                        recentInsertTask(intentExtraStrings[0]);
                    }
                    else {
                        recentInsertTask(null);
                    }
                }
                else if(intentExtraCommand == ASYNC_TYPE.RADIO_FAV_INSERT.getValue()) {

                    if(intentExtraStrings != null && intentExtraStrings.length > 0){
                        radioFavouritesInsertTask(intentExtraStrings[0]);
                    }
                    else {
                        radioFavouritesInsertTask(null);
                    }
                }
                else if(intentExtraCommand == ASYNC_TYPE.RADIO_RECENT_INSERT.getValue()) {

                    if(intentExtraStrings != null && intentExtraStrings.length > 0){
                        radioRecentInsertTask(intentExtraStrings[0]);
                    }
                    else {
                        radioRecentInsertTask(null);
                    }
                }
                else if(intentExtraCommand == ASYNC_TYPE.SONG_LIST_PITCH.getValue()) {

                    // The first boolean is the pitch setting applied to currentSongsList and
                    // broadcast; without the array, false is used for both.
                    if(intentExtraBooleans != null){

                        ArrayHelper.updateSongsListDataTask(this, currentSongsList, intentExtraBooleans[0]);
                        MediaBroadcastManager.updateSongListPitchUIBroadcast(this, intentExtraBooleans[0]);
                    }
                    else {
                        ArrayHelper.updateSongsListDataTask(this, currentSongsList, false);
                        MediaBroadcastManager.updateSongListPitchUIBroadcast(this, false);
                    }
                }
                else if(intentExtraCommand == ASYNC_TYPE.SONG_LIST_SHUFFLE.getValue()) {

                    ArrayHelper.songsShuffleTask();
                }
                //lock screen
                else if(intentExtraCommand == ASYNC_TYPE.SONG_LOCK_SCREEN_SHOW.getValue()){
                    //nothing to do
                }
                else if(intentExtraCommand == ASYNC_TYPE.COMBINE_ALBUM_ART.getValue()){

                    tryCreatePlayListHeader();
                }
                else if (intentExtraCommand == ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue()){

                    getSongsExtras();
                }
            }
            else if(intent.hasExtra("inner_widget_callback_action")) {
                // The widget action value is passed through as is, or -1 when it has no int value.
                WidgetUiHelper.updateWidget(this, intent.getIntExtra("inner_widget_callback_action", -1));
            }
        }
        catch (Exception e){e.printStackTrace();}
    }


    /**
     * Puts a radio station id at the front of the favourites list in the local store and then
     * broadcasts the change.
     */
    public void radioFavouritesInsertTask(String id){
        try
        {
            Log.d("radioFavouritesInsertTask", "" + id);
            LinkedList<String> newListHistory;

            // A missing or empty stored list is replaced by a list holding only this id.
            if(localDataBase.getList("favourite_radio_stations") == null
                    || localDataBase.getList("favourite_radio_stations").isEmpty()){

                try
                {
                    newListHistory = new LinkedList<>();
                    newListHistory.add(id);

                    localDataBase.putList("favourite_radio_stations",
                            new ArrayList<>(newListHistory));
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            else {
                try
                {
                    // The duplicate check returns from the whole method, so no favourites
                    // broadcast is sent for a station already saved.
                    newListHistory = new LinkedList<>(localDataBase.getList("favourite_radio_stations"));

                    //means we already added the item to the list, so just return!
                    if(newListHistory.contains(id)){
                        Log.d(TAG, "Radio Already in Favourites - " + id);
                        return;
                    }

                    // trim history to 10 items before adding
                    if(newListHistory.size() > 10){
                        //remove items beyond the limit
                        for(int in=newListHistory.size()-1; in >= 0; in--){
                            // Indexes above 9 are removed from the end backward, so a list of 12
                            // keeps its first 10; the new id is then added, which gives 11
                            // entries.
                            if(in > 9){
                                newListHistory.remove(in);
                            }
                        }
                    }

                    Log.d(TAG, "Add Radio Favourite - " + id);
                    // Newest id goes first; the LinkedHashSet copy below drops any repeated ids
                    // and keeps the first copy of each, so this id stays at the front.
                    newListHistory.add(0, id);

                    LinkedHashSet<String> uniqueValues = new LinkedHashSet<>(newListHistory);
                    LinkedList<String> tempList = new LinkedList<>(uniqueValues);

                    localDataBase.putList("favourite_radio_stations",
                            new ArrayList<>(tempList));
                }
                catch (Exception e2){e2.printStackTrace();}
            }

            //update fragments
            MediaBroadcastManager.radioFavouritesUIBroadcast(this);
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Same flow as the favourites insert but under the recent stations key: an empty list starts
     * with this id, a repeated id returns without broadcasting, and new ids go to the front.
     */
    public void radioRecentInsertTask(String id){
        try
        {
            Log.d("radioRecentInsertTask", "" + id);
            LinkedList<String> newListHistory;

            if(localDataBase.getList("recent_radio_stations") == null
                    || localDataBase.getList("recent_radio_stations").isEmpty()){

                try
                {
                    newListHistory = new LinkedList<>();
                    newListHistory.add(id);

                    localDataBase.putList("recent_radio_stations",
                            new ArrayList<>(newListHistory));
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            else {
                try
                {
                    newListHistory = new LinkedList<>(localDataBase.getList("recent_radio_stations"));
                    //means we already added the item to the list, so just return!
                    if(newListHistory.contains(id)){
                        Log.d(TAG, "Radio Already in Recent - " + id);
                        return;
                    }

                    // trim history to 10 items before adding
                    if(newListHistory.size() > 10){
                        //remove items beyond the limit
                        for(int in=newListHistory.size()-1; in >= 0; in--){
                            // Same trim: 12 stored ids become 10 before the new one is added.
                            if(in > 9){
                                newListHistory.remove(in);
                            }
                        }
                    }

                    Log.d(TAG, "Add Radio Recent - " + id);
                    newListHistory.add(0, id);

                    LinkedHashSet<String> uniqueValues = new LinkedHashSet<>(newListHistory);
                    LinkedList<String> tempList = new LinkedList<>(uniqueValues);

                    localDataBase.putList("recent_radio_stations",
                            new ArrayList<>(tempList));
                }
                catch (Exception e2){e2.printStackTrace();}
            }

            //update fragments
            MediaBroadcastManager.radioRecentsUIBroadcast(this);
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Records a played song in the recent songs list, with at most one entry per album. An unknown
     * id returns before anything is stored, and no broadcast is sent on any path.
     */
    public void recentInsertTask(String songId){
        List<String> newListHistory = new LinkedList<>();
        Song song = ArrayHelper.getSongFromId(songId);

        if(song == null)
            return;

        try
        {
            // A missing or empty list starts with just this song id; if that write fails, the
            // method ends.
            if(localDataBase.getList("recent_songs_ids") == null || localDataBase.getList("recent_songs_ids").isEmpty()){

                try
                {
                    newListHistory = new LinkedList<>();
                    newListHistory.add(song.getId());

                    localDataBase.putList("recent_songs_ids",
                            new ArrayList<>(newListHistory));
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    return;
                }
            }
            else {
                // The recent tracks are deduplicated while keeping their order, and then used only
                // to test albums against the new song.
                newListHistory = new LinkedList<>(SongsQueryManager.getRecentMusicTracks(this));
                LinkedHashSet<String> uniqueValues = new LinkedHashSet<>(newListHistory);
                newListHistory = new LinkedList<>(uniqueValues);
                try
                {
                    for(int i = 0 ; i < newListHistory.size(); i++){
                        try
                        {
                            // A song whose album id equals the new song's album id ends the method
                            // with no change, so one album never has two entries. A recent id that
                            // cannot be resolved throws here and is skipped.
                            Song currentRecentSong = ArrayHelper.getSongFromId(newListHistory.get(i));
                            Log.d(TAG, "Previous Recent - " + currentRecentSong.getAlbum());
                            Log.d(TAG, "Check New Recent - " + song.getAlbum());

                            //if already exists on recent items album art list
                            if(currentRecentSong.getAlbumId() == song.getAlbumId()){
                                Log.d(TAG, "New Recent Already in List - " + song.getAlbum());
                                return;
                            }
                        }
                        catch (Exception e4)
                        {
                            e4.printStackTrace();
                        }
                    }

                    // The list that is trimmed and saved is the stored id list read again, not the
                    // deduplicated copy.
                    newListHistory = localDataBase.getList("recent_songs_ids");

                    if(newListHistory.size() > 3){
                        //remove items beyond the limit
                        for(int in=newListHistory.size()-1; in >= 0; in--){
                            // Indexes above 2 are removed, so five ids become three and the new id
                            // makes four; a list of three has no trim and also ends at four.
                            if(in > 2){
                                newListHistory.remove(in);
                            }
                        }
                    }

                    Log.d(TAG, "Add Recent - " + song.getAlbum());
                    // The newest song id goes at index 0, so the list is ordered from newest to
                    // oldest.
                    newListHistory.add(0, song.getId());

                    localDataBase.putList("recent_songs_ids",
                            new ArrayList<>(newListHistory));
                }
                catch (Exception e3){e3.printStackTrace();}
            }
        }
        catch (Exception e3){e3.printStackTrace();}
    }

    /**
     * Scans the device for all music and then broadcasts that the scan is done.
     */
    public void songsScanTask() {

        try
        {
            // The return leaves the method before the final broadcast, so a repeated request sends
            // nothing.
            if(isScanning) {
                Log.d(TAG, "songsScanTask - already scanning");
                return;
            }

            Log.d(TAG, "Start Songs Scan");
            Log.d(TAG, "isScanning " + isScanning);
            // The flag is set before the query so that tasks checking it, such as the extras pass,
            // stay off during the scan.
            isScanning = true;

            SongsQueryManager.getAllMusicInDevice(this, true);

            Log.d(TAG, "Finish Songs Scan");
        }
        catch (Exception e1){e1.printStackTrace();}

        // Outside the try block, so a scan that fails with an exception still sends the broadcast.
        MediaBroadcastManager.songScanUIBroadcast(this);
    }
}
