package view.custom;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

import managers.UI.AlertHelper;
import managers.data.SongsMetaDataHelper;

import objects.Song;

import view.containers.ExtraViewContainer;

/**
 * Tag editor panel. Save writes the fields into the file's tag, then hands them to
 * SongsMetaDataHelper.updateSongMetaData, which stores them in the extras database and the
 * MediaStore row and closes the panel; the lists are then rebuilt from those. The cover opens
 * AlertHelper.changeArtImageQuestion; the picked path comes back through
 * newArtworkFromLocalOrNetwork.
 */
public class MetaDataView extends PanelView {
    private static String TAG = MetaDataView.class.getName();
    private static final FieldKey[] FIELDS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK};
    private EditText[] inputs;
    private ImageView cover;
    private Song song;
    private AudioFile audioFile;
    private Tag tag;

    public MetaDataView(Context context, ExtraViewContainer extraViewContainer) {
        super(context, extraViewContainer, R.layout.view_meta_data, R.string.panel_meta_header);
        inputs = new EditText[]{findViewById(R.id.meta_title), findViewById(R.id.meta_artist),
                findViewById(R.id.meta_album), findViewById(R.id.meta_genre), findViewById(R.id.meta_track)};
        cover = findViewById(R.id.meta_cover);
        cover.setOnClickListener(v -> AlertHelper.changeArtImageQuestion(this, song, tag, audioFile));
        findViewById(R.id.meta_save).setOnClickListener(v -> saveMeta());
    }

    /**
     * Fills the fields from the song as the app shows it, and reads the file's tag for the later
     * writes. A file that can't be read still gets the database and MediaStore update.
     */
    public void setExistMetaData(Song song) {
        this.song = song;
        try {
            audioFile = AudioFileIO.read(new File(song.getPath()));
            tag = SongsMetaDataHelper.getAudioTag(audioFile, song.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] values = {song.getTitle(), song.getArtist(), song.getAlbum(), song.getGenre(), String.valueOf(song.getNumber())};
        for (int i = 0; i < inputs.length; i++) {
            inputs[i].setText(values[i]);
        }
        showCover();
    }

    /**
     * "" removes the artwork, null (a search that found nothing) keeps it, and any other value is
     * the local image to embed.
     */
    public void newArtworkFromLocalOrNetwork(String path) {
        Log.d(TAG, "newArtworkFromLocalOrNetwork: " + path);
        if (song == null || path == null)
            return;
        if (path.isEmpty())
            SongsMetaDataHelper.removeAlbumArtFromSong(getContext(), song, tag, audioFile);
        else
            SongsMetaDataHelper.saveAlbumArtToSong(getContext(), song, path, tag, audioFile);
        showCover();
    }

    /**
     * Closes the panel and rescans, so every list shows the saved values.
     */
    public void hideMeta() {
        extraViewContainer.hideCurrentView();
        ((Main) getContext()).reloadSongsDelay();
    }

    private void showCover() {
        try {
            Glide.with(getContext()).load(song.getAlbumArtForDisplay(true)).centerCrop().error(R.drawable.img_2).into(cover);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes title, artist, album, genre and track into the file (an empty value removes the
     * field), then saves them through SongsMetaDataHelper.
     */
    private void saveMeta() {
        String[] values = new String[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            values[i] = inputs[i].getText().toString().trim();
        }
        try {
            if (audioFile == null)
                audioFile = AudioFileIO.read(new File(song.getPath()));
            if (tag == null)
                tag = SongsMetaDataHelper.getAudioTag(audioFile, song.getPath());
            for (int i = 0; i < FIELDS.length; i++) {
                if (values[i].isEmpty())
                    tag.deleteField(FIELDS[i]);
                else
                    tag.setField(FIELDS[i], values[i]);
            }
            audioFile.setTag(tag);
            audioFile.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SongsMetaDataHelper.updateSongMetaData(this, song, values[0], values[1], values[2], values[3], values[4]);
    }
}
