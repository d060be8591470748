/*
 * Keeps a car location made of one camera photo and one free-text note. The note lives in
 * SharedPreferencesStorage, and the photo lives in car.jpg in the app files directory. Capture is
 * started through the activity with REQUEST_IMAGE_CAPTURE, and the resulting Bitmap arrives as a
 * bus event. That event handler shows the Bitmap and writes it to the file on a background thread.
 * When the view is created, initGui restores both the note and a downsampled copy of the saved
 * photo. The note is edited by hiding its TextView and showing an EditText, and the edit is
 * committed on the keyboard Done action.
 */
package fr.zenrevan.chorus.fragments;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.activities.PictureFullScreenActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Displays car location information: a picture taken with the camera and a personal note.
 */
public class CarLocationFragment extends AbstractFragment
        implements View.OnClickListener, TextView.OnEditorActionListener
{
    /**
     * Captured picture file path
     */
    private static final String PICTURE_FILE_PATH =
            App.getAppContext().getFilesDir() + File.separator + "car.jpg";

    /**
     * Request code for capturing a picture
     */
    public static final int REQUEST_IMAGE_CAPTURE = 4641;

    /**
     * Tapping this area starts the camera capture.
     */
    private View mLayoutTakePicture;

    private TextView mTextViewTakePicture;

    /**
     * Becomes clickable, opening the full-screen view, only once updatePictureLayout has shown a
     * bitmap.
     */
    private ImageView mImageViewPicture;

    private View mLayoutWriteNote;

    private TextView mTextViewWriteNote;

    /**
     * Hidden until displayEditText swaps it in for the note label.
     */
    private EditText mEditTextWriteNote;

    // should not be null if ImageView is present and displaying a Bitmap
    private Bitmap mBitmap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Resizing keeps the note field above the soft keyboard; onDetach switches the mode to
        // ADJUST_NOTHING rather than back to any earlier mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Horaires_acces_ou_est_ma_voiture, null);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_car_location, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mLayoutTakePicture = findViewById(R.id.layout_take_picture);
        mImageViewPicture = (ImageView) findViewById(android.R.id.icon);
        mTextViewTakePicture = (TextView) findViewById(R.id.text_view_take_picture);

        mLayoutWriteNote = findViewById(R.id.layout_write_note);
        mTextViewWriteNote = (TextView) findViewById(R.id.text_view_write_note);
        mEditTextWriteNote = (EditText) findViewById(R.id.edit_text_write_note);
        // Only hosts implementing NavigationDrawerActivity are told about the editable field.
        if (getActivity() instanceof NavigationDrawerActivity)
            ((NavigationDrawerActivity)getActivity()).setCurrentEditText(mEditTextWriteNote);

        // The image view gets its click listener later, in updatePictureLayout, so it does nothing
        // until a picture is shown.
        mLayoutTakePicture.setOnClickListener(this);
        mLayoutWriteNote.setOnClickListener(this);
        mEditTextWriteNote.setOnEditorActionListener(this);

        initGui();
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the edit text is still attached, before the view hierarchy goes
        // away.
        UiUtils.hideKeyboard(getActivity(), mEditTextWriteNote);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDetach();
    }

    /**
     * Clicks callback
     */
    @Override
    public void onClick(View v)
    {
        // Views are matched by identity against the stored references.
        if (v == mLayoutTakePicture)
            startCameraIntent();
        else if (v == mImageViewPicture)
            displayFullScreenImage();
        else if (v == mLayoutWriteNote)
            displayEditText();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean bRet = false;

        // Only Done is handled; any other action returns false so the default handling still runs.
        if ((actionId == EditorInfo.IME_ACTION_DONE ))
        {
            // retrieve edit text content and display it
            String note = mEditTextWriteNote.getText().toString();

            // The note is stored even when blank, so clearing it saves a blank note and the label
            // falls back to the write_note prompt.
            SharedPreferencesStorage.setCarLocationNote(note);

            if (StringUtils.isNotBlank(note))
                mTextViewWriteNote.setText(note);
            else
                mTextViewWriteNote.setText(R.string.write_note);

            mTextViewWriteNote.setVisibility(View.VISIBLE);
            mEditTextWriteNote.setVisibility(View.GONE);

            UiUtils.hideKeyboard(getActivity(), mEditTextWriteNote);

            // Returning true consumes the Done action.
            bRet = true;
        }

        return bRet;
    }

    /**
     * Callback when picture captured from camera is available
     */
    @Subscribe
    public void onPictureAvailable(Event.PictureAvailable pvEvent)
    {
        // The bitmap is also kept in mBitmap because displayFullScreenImage uses it as the
        // thumbnail for the opening animation.
        mBitmap = pvEvent.getBitmap();
        updatePictureLayout(mBitmap);

        // The picture is shown first and written afterwards, so the screen does not wait for JPEG
        // compression.
        savePictureAsync(mBitmap);
    }

    private void savePictureAsync(final Bitmap bitmap)
    {
        // Each capture overwrites the same car.jpg, so only the latest picture is kept.
        new Thread()
        {
            @Override
            public void run()
            {
                FileOutputStream outStream = null;
                try
                {
                    // If the file cannot be opened, the stream stays null and nothing is written;
                    // the picture remains visible for the rest of this session only.
                    outStream = new FileOutputStream(new File(PICTURE_FILE_PATH));
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (outStream != null)
                {
                    // Quality 100 is the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    IOUtils.closeQuietly(outStream);
                }
            }
        }.start();
    }


    @Override
    public boolean registerBus()
    {
        return true;
    }

    private void initGui()
    {
        String note = SharedPreferencesStorage.getCarLocationNote();
        // A blank stored note leaves the label text from the layout in place.
        if (StringUtils.isNotBlank(note))
        {
            mTextViewWriteNote.setText(note);
        }

        // The picture is reloaded only if an earlier capture was saved.
        File file = new File(PICTURE_FILE_PATH);
        if (file.exists())
        {
            int side = getResources().getDimensionPixelOffset(R.dimen.car_location_image_side);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(PICTURE_FILE_PATH, options);

            int width = options.outWidth;
            int height = options.outHeight;

            // downscale to avoid OOM if photo resolution is very high
            int sampleSize = Math.min(width / side, height / side);

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPurgeable = true;

            mBitmap = BitmapFactory.decodeFile(PICTURE_FILE_PATH, options);

            updatePictureLayout(mBitmap);
        }
    }

    private void updatePictureLayout(Bitmap bitmap)
    {
        mImageViewPicture.setImageBitmap(bitmap);
        mImageViewPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageViewPicture.setOnClickListener(this);

        // After a first picture, the label invites the user to take another.
        mTextViewTakePicture.setText(R.string.take_another_picture);
    }

    private void displayEditText()
    {
        mTextViewWriteNote.setVisibility(View.GONE);
        // The field is refilled from the stored note, so any earlier unsaved typing is dropped.
        mEditTextWriteNote.setText(SharedPreferencesStorage.getCarLocationNote());
        mEditTextWriteNote.setVisibility(View.VISIBLE);
        mEditTextWriteNote.requestFocus();

        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // requestFocus comes first so the keyboard opens on the note field.
        inputMethodManager.showSoftInput(mEditTextWriteNote, 0);
    }

    private void startCameraIntent()
    {
        // The host must be a BaseFragmentActivity, since checkPermissions is called on it; any
        // other host fails with a ClassCastException.
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no installed app handles image capture, and a toast is
        // shown instead.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            activity.checkPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    new BaseFragmentActivity.KLPermissionsCheckCallback()
                    {
                        @Override
                        public void accepted()
                        {
                            // Started from the activity, so the result reaches the activity under
                            // REQUEST_IMAGE_CAPTURE, not this fragment.
                            getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }

                        @Override
                        public void refused()
                        {
                            Toast.makeText(getActivity(), R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
        else
        {
            Toast.makeText(getActivity(), R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void displayFullScreenImage()
    {
        File file = new File(PICTURE_FILE_PATH);
        // Existence of the saved file, not mBitmap, decides whether full screen is offered.
        if (file.exists())
        {
            Intent intent = new Intent(getActivity(), PictureFullScreenActivity.class);
            // The viewer receives the file path, not the Bitmap.
            intent.putExtra("interstitial_url_key", PICTURE_FILE_PATH);

            // The new activity scales up from the thumbnail drawn at the image view's top-left
            // corner (0, 0).
            ActivityOptions options =
                    ActivityOptions.makeThumbnailScaleUpAnimation(mImageViewPicture, mBitmap, 0, 0);

            getActivity().startActivity(intent, options.toBundle());
        }
        else
        {
            Toast.makeText(getActivity(), R.string.full_screen_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
