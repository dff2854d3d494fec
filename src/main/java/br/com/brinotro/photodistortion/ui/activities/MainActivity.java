/*
 * Hosts the photo-distortion screen: a tab bar, a PhotoDistortionView showing the latest frame,
 * and buttons to rotate, filter, export and open the project screen. Frames live in the
 * CreateVideo singleton's list; loading a photo or applying a filter appends a frame, and rotation
 * replaces the last one. On save, the SaveObject task reads that list, writes a GIF, two still
 * photos and an MP4, and captions frames with textViewTop's text and colour. It then opens a
 * result screen. The isGif and isMp4 flags, set from two checkboxes, decide which outputs are
 * written and which screen follows.
 */
package br.com.brinotro.photodistortion.ui.activities;

import Catalano.Imaging.FastBitmap;
import Catalano.Imaging.Filters.Grayscale;
import Catalano.Imaging.Filters.Invert;
import Catalano.Imaging.Filters.Mirror;
import Catalano.Imaging.Filters.Sepia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import br.com.brinotro.photodistortion.R;
import br.com.brinotro.photodistortion.main.AnalyticsApplication;
import br.com.brinotro.photodistortion.main.GifViewActivity;
import br.com.brinotro.photodistortion.main.WebViewActivity;
import br.com.brinotro.photodistortion.ui.custom.PhotoDistortionView;
import br.com.brinotro.photodistortion.util.CreateVideo;
import br.com.brinotro.photodistortion.util.GifEncoder;
import br.com.brinotro.photodistortion.util.ImageHelper;
import br.com.brinotro.photodistortion.util.Util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.jcodec.api.android.SequenceEncoder;

/**
 * Implements Serializable because setNewTab puts this activity into each tab's intent extras under
 * "activityMain".
 */
public class MainActivity extends TabActivity implements Serializable {

    /**
     * Filter codes read by setEfeito; ORIGINAL starts from photoOriginal rather than the view's
     * current source bitmap, and an unknown code only converts to RGB.
     */
    public static final int SEPIA = 0;
    public static final int GRAYSCALE = 1;
    public static final int INVERT = 2;
    public static final int MIRRO = 3;
    public static final int ORIGINAL = 4;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private static int SPLASH_TIME_OUT = 3000;

    private Handler mHandler = new Handler();
    private PhotoDistortionView photoDistortionView = null;
    private ToggleButton growButton = null;
    private ToggleButton shrinkButton = null;
    private ToggleButton removeButton = null;

    protected Intent takePictureIntent = null;

    /**
     * Base bitmap for the ORIGINAL filter, filled by either setPhotoOriginal overload; it stays
     * null until one of them runs.
     */
    protected Bitmap photoOriginal;

    /**
     * Mutable ARGB_8888 copy of the newest frame handed to the view; init recycles the previous
     * one before replacing it.
     */
    protected Bitmap photo;

    protected Tracker mTracker = null;

    protected  Bitmap imageBitmap;
    protected  Bitmap converetdImage;
    private String path;

    private ImageButton imageButtonGrow;
    private ImageButton imageButtonShrink;
    protected CheckBox checkBoxGif = null;
    /**
     * Both flags start true to match the checkboxes' listeners, and SaveObject reads them for the
     * progress maximum, the export steps and the result screen.
     */
    protected boolean isGif = true;

    protected CheckBox checkBoxMp4 = null;
    protected boolean isMp4 = true;

    public PhotoDistortionView getPhotoDistortionView() {
        return photoDistortionView;
    }

    public Bitmap getPhotoOriginal() {
        return photoOriginal;
    }

    public void setPhotoOriginal(Bitmap photoOriginal) {
        this.photoOriginal = photoOriginal;
    }

    /**
     * Passed unchanged to Util.drawTextToBitmap with the caption on every exported frame.
     */
    protected boolean isTop = true;
    protected TextView textViewTop = null;
    protected TextView textViewDown = null;

    public TextView getTextViewTop(){
        return textViewTop;
    }

    public TextView getTextViewDown(){
        return textViewDown;
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both captions get the same red (244, 67, 54) and font; SaveObject reads textViewTop's
        // current colour and text, so changing them changes every exported frame.
        textViewTop =(TextView) findViewById(R.id.textViewImageTop);
        textViewTop.setTextColor(Color.rgb(244, 67, 54));
        textViewDown = (TextView) findViewById(R.id.textViewImageDown);
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/DroidSerif-Italic.ttf");
        textViewDown.setTypeface(type);
        textViewTop.setTypeface(type);
        textViewDown.setTextColor(Color.rgb(244, 67, 54));
        textViewDown.setVisibility(View.INVISIBLE);
        checkBoxGif = (CheckBox)findViewById(R.id.checkBoxGif);
        checkBoxMp4 = (CheckBox)findViewById(R.id.checkBoxMp4);
        // Mirrors the GIF checkbox into isGif, which SaveObject checks when it runs.
        checkBoxGif.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener () {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            isGif = true;
                        } else {
                            isGif = false;
                        }
                    }
                }
        );
        checkBoxMp4.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener () {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            isMp4 = true;
                        } else {
                            isMp4 = false;
                        }
                    }
                }
        );
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker must be set before the video button is clicked, since its listener sends an
        // event through it.
        mTracker = application.getDefaultTracker();
        loadTablet();

        // Three startup paths: a "path" extra loads that file through init; otherwise the last
        // stored frame is shown; with no frames at all Tab2Activity is opened instead, without
        // finishing this activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String datas = extras.getString("path");
            if(datas != null) {
                path = datas;
                init(datas);
            }else{
                ArrayList<Bitmap> listaTemp = CreateVideo.getInstancia().getData();
                if (listaTemp.size() != 0) {
                    Bitmap temp = listaTemp.get(listaTemp.size() - 1);
                    // The copy is a separate mutable bitmap, so drawing in the view does not alter
                    // the frame kept in the list.
                    photo = temp.copy(Bitmap.Config.ARGB_8888, true);
                    photoDistortionView = (PhotoDistortionView) findViewById(R.id.photodistortion_view);
                    photoDistortionView.setImageBitmap(photo);
                    // Type 0 is the same code the grow radio button sets.
                    photoDistortionView.setDistortionType(0);
                    photoDistortionView.init();
                } else {
                    Intent intent = new Intent(getApplicationContext(), br.com.brinotro.photodistortion.main.Tab2Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        }
        ImageButton buttonVideo = (ImageButton)findViewById(R.id.buttonVideo);
        ImageButton buttonProject = (ImageButton)findViewById(R.id.buttonProject);
        ImageButton buttonRotate = (ImageButton)findViewById(R.id.buttonRotate);

        buttonRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotates the view's source bitmap 90 degrees, resizes it to CreateVideo.WIDTH by
                // HEIGHT and replaces the last stored frame. The view then shows the stored frame
                // itself, not a copy; if the replace throws, a toast appears and the view reloads
                // whatever frame is last.
                Bitmap tmp = Util.getResizedBitmap(Util.RotateBitmap(photoDistortionView.getSourceBitmap(), 90f),CreateVideo.WIDTH,CreateVideo.HEIGHT);
                try {
                    CreateVideo.getInstancia().trocaUltima(tmp);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(),"Out of Memory", Toast.LENGTH_LONG).show();
                }
                photoDistortionView.setImageBitmap(CreateVideo.getInstancia().getLatsBitmap());
                photoDistortionView.init();
            }
        });
        buttonVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Save Video")
                        .build());

                // A new task is made per click because an AsyncTask instance can run only once.
                new SaveObject().execute();
            }
        });

        buttonProject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the project screen and closes this one, so Back from there does not return
                // here.
                Intent intentTab3 = new Intent(MainActivity.this, TabProject.class);
                MainActivity.this.startActivity(intentTab3);
                MainActivity.this.finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens Tab2Activity through the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK, then finishes this activity; the key is still passed on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            Intent intent = new Intent(getApplicationContext(), br.com.brinotro.photodistortion.main.Tab2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Maps the toggles onto the radio buttons' codes: grow gives 0, shrink 1, and neither gives 3.
     * Grow wins if both are checked.
     */
    private void updateDistortionType() {

        if (photoDistortionView != null) {
            int i;
            if (growButton.isChecked()) {
                i = 0;
            } else if (shrinkButton.isChecked()) {
                i = 1;
            } else {
                i = 3;
            }
            photoDistortionView.setDistortionType(i);
        }
    }

    /**
     * Decodes the file at up to 800 by 600 through ImageHelper, resizes it to 400 with Util,
     * appends it to CreateVideo and shows a mutable copy of the last frame. If the append throws,
     * a toast appears and the view shows whatever frame was already last.
     */
    public void init(String path) {
        if (photo != null) {
            // Frees the old copy's pixel memory before a new copy is made.
            photo.recycle();
            photo = null;
        }

        Bitmap tmp1 = Util.getResizedBitmap(ImageHelper.createBitmapFromFilename(
                path, new ImageHelper.Size(800, 600)),400);

        try {
            CreateVideo.getInstancia().adicionaBitmap(tmp1);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(),"Out of Memory", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        photo =CreateVideo.getInstancia().getLatsBitmap().copy(Bitmap.Config.ARGB_8888, true);
        photoDistortionView = (PhotoDistortionView) findViewById(R.id.photodistortion_view);

        photoDistortionView.setImageBitmap(photo);
        photoDistortionView.setDistortionType(0);
        photoDistortionView.init();
    }



    static{
        // Runs once when the class loads; a failed native load is only printed, so the class still
        // loads.
        try{
            System.loadLibrary("crystax");
            System.loadLibrary("imgproc");
        }catch(UnsatisfiedLinkError ex){
            System.err.println("Native code library failed to load.\n" + ex);

        }
    }

    /**
     * Builds a FastBitmap, converts it to RGB, applies at most one Catalano filter in place and
     * shows the result. It then appends a copy of the view's source bitmap as a new frame, so each
     * call, ORIGINAL included, adds one frame to the export. Non-ORIGINAL calls start from
     * whatever the view's source bitmap is at that moment.
     */
    public void setEfeito(int filtro){

        Bitmap bitmap =  photoDistortionView.getSourceBitmap();
        FastBitmap image;
        if (filtro == ORIGINAL) {
            image = new FastBitmap(photoOriginal);
            image.toRGB();
        }else{
            image = new FastBitmap(bitmap);
            image.toRGB();
        }
        if (filtro == SEPIA) {
            Sepia x = new Sepia();
            x.applyInPlace(image);
        }

        if (filtro == GRAYSCALE) {
            Grayscale x = new Grayscale();
            x.applyInPlace(image);
        }
        if (filtro == INVERT) {
            Invert x = new Invert();
            x.applyInPlace(image);
        }

        if (filtro == MIRRO) {
            Mirror x = new Mirror(true, true);
            x.applyInPlace(image);
        }

        photoDistortionView.setImageBitmap(image.toBitmap());
        photoDistortionView.init();
        try {
            CreateVideo.getInstancia().adicionaBitmap(photoDistortionView.getSourceBitmap().copy(Bitmap.Config.ARGB_8888, true));
        } catch (Exception e) {
            Toast.makeText(getBaseContext(),"Out of Memory", Toast.LENGTH_LONG).show();
        }
    }


    public void setPhotoOriginal(){
        // Stores the bitmap getSourceBitmap returns, which setEfeito later uses for ORIGINAL.
        photoOriginal = photoDistortionView.getSourceBitmap();
    }

    /**
     * Fits the longer side to maxSize and keeps the aspect ratio, truncating the other side. For
     * example, 800x600 with 400 gives a ratio of 1.333 and 400x300, and 600x800 gives 300x400. A
     * square has a ratio of exactly 1 and takes the else branch, giving 400x400, while 1000x333
     * gives 400x133.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Reads the MediaStore DATA column for the URI. Any exception, such as a null cursor, a
     * missing column or an empty result where getString fails, falls back to the URI's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String string;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            string = cursor.getString(column_index);

        }catch (Exception e){
            string = contentUri.getPath();
        }
        return string;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the distortion type only when the clicked button is now checked: grow 0, shrink 1, undo
     * 3; any other id is ignored.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_grow:
                if (checked)
                    photoDistortionView.setDistortionType(0);
                break;
            case R.id.radio_shrink:
                if (checked)
                    photoDistortionView.setDistortionType(1);
                break;
            case R.id.radio_undo:
                if (checked)
                    photoDistortionView.setDistortionType(3);
                break;
        }
    }

    // The icon is accepted but the indicator shows only the title.
    private View getTabIndicator(Context context, int title, int dra) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Adds one tab with a title-only indicator and an intent chosen by contentID: 1 for
     * Tab1Activity, 2 for Tab2Activity, 3 for Tab3Activity. Each intent carries this activity as
     * the "activityMain" extra.
     */
    private void setNewTab(Context context,TabHost tabHost,String tag, int title, int icon, int contentID) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), title, icon));
        switch (contentID){
            case 1: Intent intentTab1 = new Intent(this, Tab1Activity.class);
                tabSpec.setContent(intentTab1);
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("activityMain", this);
                intentTab1.putExtras(bundle1);
                break;
            case 2:
                Intent intentTab2 = new Intent(this, Tab2Activity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("activityMain", this);
                intentTab2.putExtras(bundle2);
                tabSpec.setContent(intentTab2);
                break;
            case 3: Intent intentTab3 = new Intent(this, Tab3Activity.class);
                tabSpec.setContent(intentTab3);
                Bundle bundle3 = new Bundle();
                bundle3.putSerializable("activityMain", this);
                intentTab3.putExtras(bundle3);
                break;
        }
        tabHost.addTab(tabSpec);
    }

    /**
     * Only the three setNewTab calls add tabs, in the order Distortion (Tab2Activity), Filter
     * (Tab1Activity), Project (Tab3Activity), under the tags "tab1" to "tab3".
     */
    public void loadTablet() {
        Log.i("teste", "teste");
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setBackgroundColor(Color.WHITE);

        TabHost.TabSpec tab1 = tabHost.newTabSpec("First Tab");
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Second Tab");
        TabHost.TabSpec tab3 = tabHost.newTabSpec("Third Tab");

        tab1.setIndicator("Distortion");
        tab1.setContent(new Intent(this, Tab2Activity.class));

        tab2.setIndicator("Filter");
        tab2.setContent(new Intent(this, Tab1Activity.class));

        tab3.setIndicator("Project");
        tab3.setContent(new Intent(this, Tab1Activity.class));

        setNewTab(this,tabHost, "tab1", R.string.textTabDistortion, R.drawable.ic_perm_media_white_18dp, 2);
        setNewTab(this,tabHost, "tab2", R.string.textTabFilter, R.drawable.ic_perm_camera_mic_white_18dp, 1);
        setNewTab(this,tabHost, "tab3", R.string.textTabProject, R.drawable.ic_perm_camera_mic_white_18dp, 3);
    }


    /**
     * Export task: onPreExecute shows a dialog with an ad and a progress bar, doInBackground
     * writes the files, onProgressUpdate moves the bars, and onPostExecute opens the result
     * screen. Every step works on the list returned by CreateVideo.getData().
     */
    public class SaveObject extends AsyncTask<String, String, String> {
        ProgressDialog progressDoalog;
        Dialog dialog;
        ProgressBar progressBar;
        String pathFile = null;
        String pathFileGif = null;
        ArrayList listaBitmap = null;
        /**
         * Progress already reported by the GIF pass, so MP4 progress continues from there.
         */
        int count = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listaBitmap = CreateVideo.getInstancia().getData();
            dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.propaganda);
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            progressBar = (ProgressBar) dialog.findViewById(R.id.dialogProgressBar);
            AdView mAdView = (AdView) dialog.findViewById(R.id.adViewPropaganda);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            dialog.show();
            progressDoalog = new ProgressDialog(MainActivity.this);
            // Each pass publishes one step per stored frame, so both passes double the maximum.
            // With 5 frames the maximum is 10: the GIF reports 1 to 5 and the MP4 6 to 10. With
            // only one pass, the maximum equals the frame count.
            if(isMp4 && isGif){
                progressDoalog.setMax(listaBitmap.size()*2);
                progressBar.setMax(listaBitmap.size()*2);
            }else if(isMp4){
                progressDoalog.setMax(listaBitmap.size());
            }else{
                progressDoalog.setMax(listaBitmap.size());
                progressBar.setMax(listaBitmap.size());
            }
            progressDoalog.setTitle("Save Image and Create Video");
            dialog.setTitle("Save Image and Create Video");
            progressBar.setScaleY(3f);
            progressDoalog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected String doInBackground(String... aurl) {

            // The three folders are created before anything is written into them.
            CreateVideo.getInstancia().createDirIfNotExists("Photodistortion/Video/");
            CreateVideo.getInstancia().createDirIfNotExists("Photodistortion/Photo/");
            CreateVideo.getInstancia().createDirIfNotExists("Photodistortion/Gif/");
            // The GIF pass must run first: it leaves the stored frames intact, while the MP4 loop
            // below recycles each one after encoding it.
            if (isGif){
                progressDoalog.setMessage("Create Gif....");
                createGif(listaBitmap);
                count = listaBitmap.size();
            }

            // A millisecond timestamp is followed directly by "jcodec_enc.mp4", with no separator.
            // pathFile is set even when no MP4 will be written, which is why onPostExecute also
            // checks isMp4.
            pathFile = Environment.getExternalStorageDirectory() + "/Photodistortion/Video/" + System.currentTimeMillis() + "jcodec_enc.mp4";

            try {
                int red = Color.red(MainActivity.this.getTextViewTop().getCurrentTextColor());
                int green = Color.green(MainActivity.this.getTextViewTop().getCurrentTextColor());
                int blue = Color.blue(MainActivity.this.getTextViewTop().getCurrentTextColor());
                // The last frame is saved with the caption, then the first and last frames are
                // combined, resized to 1200 by 1420 and saved. An empty list makes get(-1) throw
                // here, so the catch clears pathFile and the list is not cleared.
                Bitmap temp = (Bitmap) listaBitmap.get(listaBitmap.size() - 1);
                Bitmap writeBitmap = Util.drawTextToBitmap(
                        MainActivity.this, temp, MainActivity.this.getTextViewTop().getText()+"",
                        11, MainActivity.this.isTop,
                        red ,green ,blue);
                ImageHelper.saveSeq(writeBitmap, Environment.getExternalStorageDirectory() + "/Photodistortion/Photo/");
                Bitmap startBitmap = Util.combineImages((Bitmap) listaBitmap.get(0), (Bitmap) listaBitmap.get(listaBitmap.size() - 1));
                Bitmap startBitmapv1 = Util.getResizedBitmap(startBitmap, 1200, 1420);
                ImageHelper.saveSeq(startBitmapv1, Environment.getExternalStorageDirectory() + "/Photodistortion/Photo/");
                if(isMp4) {
                    progressDoalog.setMessage("Create Mp4....");
                    SequenceEncoder se = new SequenceEncoder(new File(pathFile));
                    Log.i("xxxx", "IO" + listaBitmap.size());
                    Bitmap bitmap;
                    Iterator it = listaBitmap.iterator();
                    int i = count;
                    // The first frame is encoded once without a caption before the loop, so the
                    // video holds one more frame than the list.
                    Bitmap bitmap1 = (Bitmap) listaBitmap.get(0);

                    ByteArrayOutputStream outputTemp = new ByteArrayOutputStream();
                    bitmap1.compress(Bitmap.CompressFormat.PNG, 100, outputTemp);
                    Bitmap decoded1 = BitmapFactory.decodeStream(new ByteArrayInputStream(outputTemp.toByteArray()));

                    se.encodeImage(decoded1);

                    // Each frame goes through a PNG round trip into a fresh bitmap, which gets the
                    // caption and is encoded. Only after that is the stored frame recycled, so by
                    // the end every frame in the list is recycled.
                    while (it.hasNext()) {
                        bitmap = (Bitmap) it.next();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        decoded1 = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()));

                        int red1 = Color.red(MainActivity.this.getTextViewTop().getCurrentTextColor());
                        int green1 = Color.green(MainActivity.this.getTextViewTop().getCurrentTextColor());
                        int blue1 = Color.blue(MainActivity.this.getTextViewTop().getCurrentTextColor());
                        Bitmap x = Util.drawTextToBitmap(
                                MainActivity.this, decoded1, MainActivity.this.getTextViewTop().getText() + "",
                                11, MainActivity.this.isTop,
                                red1, green1,
                                blue1);
                        se.encodeImage(x);
                        Log.i("xxxx", "IO" + bitmap.hashCode());
                        bitmap.recycle();
                        i++;
                        publishProgress("" + i);
                    }
                    Log.i("xxxx", "IO");
                    // Completes the MP4 file so it can be opened by the result screen.
                    se.finish();
                }
                // Clearing the list drops the frames (recycled when the MP4 pass ran), so a later
                // start with no path finds no frames and goes to Tab2Activity.
                listaBitmap.clear();

            } catch (Exception e) {
                // The video was not written, so no result screen opens it.
                pathFile = null;
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // The step arrives as a string and is parsed back to an int for both bars.
            progressDoalog.setProgress(Integer.parseInt(progress[0]));
            progressBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // Both dialogs close before navigation. Any exception while starting the next screen
            // is swallowed, and then this activity is not finished.
            progressDoalog.dismiss();
            dialog.dismiss();
            try{
                Intent intent;
                // MP4 takes precedence for the result screen. The GIF viewer is shown only when
                // no MP4 was written, and with neither file the app returns to Tab2Activity.
                if(isMp4 && pathFile != null){
                    // Started from the application context, so NEW_TASK is required; the GIF
                    // branch uses the activity itself and adds no flags.
                    intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("path", pathFile);
                    intent.putExtra("janela", "Mp4");
                }else if(isGif && pathFileGif != null){
                    intent = new Intent(MainActivity.this, GifViewActivity.class);
                    intent.putExtra("path", pathFileGif);
                    intent.putExtra("janela", "TabVideo");
                }else{
                    intent = new Intent(getApplicationContext(), br.com.brinotro.photodistortion.main.Tab2Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                startActivity(intent);
                MainActivity.this.finish();
            }catch(Exception e){}
        }

        public void createGif(ArrayList listaBitmap){
            // With no frames there is nothing to write, and no GIF path is set.
            if (listaBitmap.isEmpty()) {
                return;
            }
            // The whole GIF is built in memory and written to disk in one go only after the
            // encoder finishes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GifEncoder encoder = new GifEncoder();
            encoder.start(bos);
            int red1,green1,blue1;
            Bitmap bitmap, bitmap1 = (Bitmap) listaBitmap.get(0);
            Bitmap x;
            Bitmap decoded;

            // Seven intro frames overlay gif21 to gif27 on the centre of the first stored frame.
            // They are not counted in progress, so 5 stored frames give a 12-frame GIF that
            // reports 1 to 5.
            Bitmap icon1 = BitmapFactory.decodeResource(getResources(),R.drawable.gif21);
            Bitmap icon2 = BitmapFactory.decodeResource(getResources(),R.drawable.gif22);
            Bitmap icon3 = BitmapFactory.decodeResource(getResources(),R.drawable.gif23);
            Bitmap icon4 = BitmapFactory.decodeResource(getResources(),R.drawable.gif24);
            Bitmap icon5 = BitmapFactory.decodeResource(getResources(),R.drawable.gif25);
            Bitmap icon6 = BitmapFactory.decodeResource(getResources(),R.drawable.gif26);
            Bitmap icon7 = BitmapFactory.decodeResource(getResources(),R.drawable.gif27);


            Bitmap tmp = Util.overlayBitmapToCenter(bitmap1, icon1);
            encoder.addFrame(tmp);

            Bitmap tmp2 = Util.overlayBitmapToCenter(bitmap1, icon2);
            encoder.addFrame(tmp2);

            Bitmap tmp3 = Util.overlayBitmapToCenter(bitmap1, icon3);
            encoder.addFrame(tmp3);

            Bitmap tmp4 = Util.overlayBitmapToCenter(bitmap1, icon4);
            encoder.addFrame(tmp4);

            Bitmap tmp5 = Util.overlayBitmapToCenter(bitmap1,icon5);
            encoder.addFrame(tmp5);

            Bitmap tmp6 = Util.overlayBitmapToCenter(bitmap1, icon6);
            encoder.addFrame(tmp6);

            Bitmap tmp7 = Util.overlayBitmapToCenter(bitmap1, icon7);
            encoder.addFrame(tmp7);

            Iterator it = listaBitmap.iterator();
            int i = 0;
            // The PNG round trip gives a separate bitmap to draw the caption on, and the stored
            // frame is neither changed nor recycled, since the MP4 pass reads the list afterwards.
            while (it.hasNext()) {
                bitmap = (Bitmap) it.next();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()));
                red1 = Color.red(MainActivity.this.getTextViewTop().getCurrentTextColor());
                green1 = Color.green(MainActivity.this.getTextViewTop().getCurrentTextColor());
                blue1 = Color.blue(MainActivity.this.getTextViewTop().getCurrentTextColor());
                x = Util.drawTextToBitmap(MainActivity.this, decoded,
                        MainActivity.this.getTextViewTop().getText() + "",
                        11, MainActivity.this.isTop,
                        red1, green1,
                        blue1);
                encoder.addFrame(x);
                i ++;
                publishProgress(""+i);
                Log.i("teste", "x1");
            }
            // Must run before bos is read, so the byte array holds the complete GIF.
            encoder.finish();
            try {
                // On a write failure the stream is still closed and pathFileGif is cleared, so
                // no result screen opens a file that was never written whole.
                pathFileGif = Environment.getExternalStorageDirectory() + "/Photodistortion/Gif/" +System.currentTimeMillis()+".gif";
                FileOutputStream outStream = new FileOutputStream(pathFileGif);
                try {
                    outStream.write(bos.toByteArray());
                } finally {
                    outStream.close();
                }
                Log.i("teste", "x");
            } catch (Exception e) {
                pathFileGif = null;
                Log.i("teste", "y");
                e.printStackTrace();

            }

        }

        /**
         * Encodes 11 frames: 3 of the first frame with fecha6 centred on it, then 8 with fecha7.
         * Repeating a frame keeps its overlay on screen longer, and any encoder exception passes
         * to the caller.
         */
        public void efeitoAbertura(SequenceEncoder se, Bitmap decoded) throws Exception{
            Bitmap icon5 = BitmapFactory.decodeResource(getResources(), R.drawable.fecha5);
            Bitmap icon6 = BitmapFactory.decodeResource(getResources(), R.drawable.fecha6);
            Bitmap icon7 = BitmapFactory.decodeResource(getResources(), R.drawable.fecha7);

            Bitmap tmp5 = Util.overlayBitmapToCenter(decoded, icon6);
            se.encodeImage(tmp5);
            se.encodeImage(tmp5);
            se.encodeImage(tmp5);
            Bitmap tmp6 = Util.overlayBitmapToCenter(decoded, icon7);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
            se.encodeImage(tmp6);
        }
    }
}
