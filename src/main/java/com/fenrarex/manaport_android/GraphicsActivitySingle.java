/*
 * Shows up to 17 diagram images for one host and service, or for one template, fetched one after
 * another from the diagram endpoint. downloadNextDiagram starts a DownloadImageTaskS for the image
 * view at image_counter and then counts up. Each task's onPostExecute either shows its bitmap and
 * calls downloadNextDiagram again, or ends the chain by cutting image_max_counter to the number of
 * images already shown. image_counter, image_max_counter, time_span and the one pDialog are shared
 * by every task of a chain. The time-span buttons change time_span and start a new chain into the
 * same image views.
 */
package com.fenrarex.manaport_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class GraphicsActivitySingle extends AppCompatActivity {
    private static final String TAG = GraphicsActivitySingle.class.getSimpleName();
    private ProgressDialog pDialog;
    public String url, title;
    private Context context;
    public TextView tv;
    public String host, service, source;
    public String time_span, key;
    public String baseUrl = "https://mobile-api.example";
    public ArrayList<ImageView> imageViewList = new ArrayList<>();
    /**
     * Index of the next image view and also the source number sent with the next request; it is
     * reset to 0 when a chain ends.
     */
    public int image_counter = 0;
    /**
     * Cap on diagrams per chain. It starts at the number of image views and is lowered when a
     * diagram comes back missing or too small, and it stays lowered for later time spans. While it
     * is still 17, the progress text shows no total.
     */
    public int image_max_counter = 17;
    /**
     * button_prev and view_prev hold the highlighted time-span button, which goes back to the
     * unselected colors when another one is pressed; both start on the 4-hour button.
     */
    public Button button_prev, button4h, button1d, button1w, button1m, button1y;
    public View view_prev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Both extras must be set: service and host are dereferenced below and again when each URL
        // is built.
        host = getIntent().getStringExtra("HOST");
        service = getIntent().getStringExtra("SERVICE");
        setContentView(R.layout.activity_graphics_single);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        tv = findViewById(R.id.tv1);
        // Order matters: a view's position in the list is the source number in its request, and
        // position 9 is checked when a diagram arrives.
        imageViewList.add(findViewById(R.id.iv1));
        imageViewList.add(findViewById(R.id.iv2));
        imageViewList.add(findViewById(R.id.iv3));
        imageViewList.add(findViewById(R.id.iv4));
        imageViewList.add(findViewById(R.id.iv5));
        imageViewList.add(findViewById(R.id.iv6));
        imageViewList.add(findViewById(R.id.iv7));
        imageViewList.add(findViewById(R.id.iv8));
        imageViewList.add(findViewById(R.id.iv9));
        imageViewList.add(findViewById(R.id.iv10));
        imageViewList.add(findViewById(R.id.iv11));
        imageViewList.add(findViewById(R.id.iv12));
        imageViewList.add(findViewById(R.id.iv13));
        imageViewList.add(findViewById(R.id.iv14));
        imageViewList.add(findViewById(R.id.iv15));
        imageViewList.add(findViewById(R.id.iv16));
        imageViewList.add(findViewById(R.id.iv17));
        button4h = findViewById(R.id.button_4h);
        button1d = findViewById(R.id.button_1d);
        button1w = findViewById(R.id.button_1w);
        button1m = findViewById(R.id.button_1m);
        button1y = findViewById(R.id.button_1y);
        view_prev = button4h;
        button_prev = button4h;

        // "_HOST_" stands for the host's own performance data, and host "SPECIAL_TEMPLATES" means
        // the service value is a template name used as the whole title.
        if(service.equals("_HOST_")) {
            title = "Host: " + host + "  Service: Host Perfdata";
        } else if(host.equals("SPECIAL_TEMPLATES")) {
            title = service;
        } else {
            title = "Host: " + host + "  Service: " + service;
        }
        tv.setText(title);
        time_span = "4";
        // Escaped only after the title is built, so the title keeps the readable name while the
        // URL gets the encoded one.
        service = Uri.encode(service);
        // Sent as apiKey with every request; the default is used when no license key is stored.
        key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_license_key", "7");
        ImageButton close_button = findViewById(R.id.button_close);
        // One dialog serves the whole chain. Touching outside does not cancel it, and cancelling
        // it with back closes the screen.
        pDialog = new ProgressDialog(context);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The first chain uses the 4-hour span set above.
        downloadNextDiagram();
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Moves the highlight from the previous button to the pressed one, sets time_span for it and
     * starts a chain. Without a connection, only a toast appears and nothing changes.
     */
    public void buttonClicked(View view) {
        if (Utils.isConnected(this)) {
            view_prev.setBackgroundColor(getResources().getColor(R.color.colorFenrarexHeaderBlue));
            button_prev.setTextColor(getResources().getColor(android.R.color.white));
            view.setBackgroundColor(getResources().getColor(R.color.colorGrey100));
            switch (view.getId()) {
                case R.id.button_4h:
                    time_span = "4";
                    button4h.setTextColor(getResources().getColor(android.R.color.black));
                    button_prev = button4h;
                    break;
                case R.id.button_1d:
                    time_span = "25";
                    button1d.setTextColor(getResources().getColor(android.R.color.black));
                    button_prev = button1d;
                    break;
                case R.id.button_1w:
                    time_span = "175";     // 168h = 1 week
                    button1w.setTextColor(getResources().getColor(android.R.color.black));
                    button_prev = button1w;
                    break;
                case R.id.button_1m:
                    time_span = "768";    // 732h = 1 month
                    button1m.setTextColor(getResources().getColor(android.R.color.black));
                    button_prev = button1m;
                    break;
                case R.id.button_1y:
                    time_span = "9120";    // 8784h = 1 year
                    button1y.setTextColor(getResources().getColor(android.R.color.black));
                    button_prev = button1y;
                    break;
            }
            // The chain starts at image_counter, which is 0 once the previous chain has ended.
            // view_prev is set to the pressed view only afterwards.
            downloadNextDiagram();
            view_prev = view;
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A download still running when the screen goes must not leave its dialog behind.
        if (pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Starts the download for image_counter. Past the cap, it instead resets the counter and
     * closes the dialog, which ends the chain. For example, with the cap at 17, the call made
     * after the 17th image sees a counter of 17 and takes the else branch.
     */
    public void downloadNextDiagram() {
        if (image_counter < image_max_counter) {
            // The counter goes up after execute(), so onPreExecute still sees the old value and
            // opens the dialog only for the first image.
            new DownloadImageTaskS(imageViewList.get(image_counter), time_span, String.valueOf(image_counter)).execute();
            image_counter++;
        } else {
            image_counter = 0;
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

    /**
     * Fetches one diagram. The constructor fixes the target view, span and source number, so a
     * later change to time_span does not alter a request already started.
     */
    private class DownloadImageTaskS extends AsyncTask<String, String, Bitmap> {
        ImageView bmImage;
        String timeSpan, source;

        public DownloadImageTaskS(ImageView bmImage, String timeSpan, String source) {
            this.bmImage = bmImage;
            this.timeSpan = timeSpan;
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (image_counter == 0) {
                // With the cap still at its starting value, the total is unknown, so the text
                // leaves it out.
                if (image_max_counter == 17)
                    pDialog.setMessage(getString(R.string.msg_downloading_diagram) + "\n" + getString(R.string.msg_wait));
                else
                    pDialog.setMessage(getString(R.string.msg_downloading_diagram) + " / " + image_max_counter + "\n" + getString(R.string.msg_wait));
                pDialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The number of this diagram, from 1: image_counter is counted up on the UI thread.
            final int image_ind = Integer.parseInt(source) + 1, image_max_ind = image_max_counter;

            // Template diagrams are addressed by tpl, others by host and service. Host is escaped
            // here, while service was escaped in onCreate.
            if (host.equals("SPECIAL_TEMPLATES"))
                url = baseUrl + "/diagram?tpl=" + service + "&source=" + source + "&span=" + timeSpan + "&apiKey=" + key + "&name=" + Utils.getSettingDataSource(context);
            else
                url = baseUrl + "/diagram?host=" + Uri.encode(host) + "&service=" + service + "&source=" + source + "&span=" + timeSpan + "&apiKey=" + key + "&name=" + Utils.getSettingDataSource(context);

            // Any failure is logged and leaves icon null, as does data BitmapFactory cannot
            // decode; onPostExecute treats null as the end of the set.
            Bitmap icon = null;
            try {
                URL diagramUrl = new URL(url);
                InputStream in = diagramUrl.openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }

            // The progress text is changed on the UI thread, and it shows this task's own number,
            // taken from source rather than from the shared counter.
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(image_counter > 0) {
                            if (image_max_counter == 17)
                                pDialog.setMessage("Downloading diagram " + image_ind + "\n" + getString(R.string.msg_wait));
                            else
                                pDialog.setMessage("Downloading diagram " + image_ind + " / " + image_max_ind + "\n" + getString(R.string.msg_wait));
                        }
                    }
                });
            return icon;
        }

        @Override
        protected void onPostExecute(Bitmap icon) {
            // A missing first diagram means nothing exists for this span, so a placeholder is
            // shown and the button row hidden. A missing later one sets the cap to the count
            // already shown: the task for source 3 runs with image_counter at 4, so the cap
            // becomes 3, covering sources 0 to 2.
            if (icon == null) {
                if (bmImage.equals(imageViewList.get(0))) {
                    bmImage.setImageResource(R.drawable.no_diagram);
                    findViewById(R.id.button_row).setVisibility(View.GONE);
                } else {
                    image_max_counter = image_counter - 1;
                    image_counter = 0;
                }
                if (pDialog.isShowing())
                    pDialog.dismiss();
            } else if(icon.getByteCount() > 50) {
                // Reaching the tenth view makes the additional_image_set container visible.
                if(bmImage.equals(imageViewList.get(9)))
                    findViewById(R.id.additional_image_set).setVisibility(View.VISIBLE);
                bmImage.setImageBitmap(icon);
                // Chaining from here means each request starts only after the previous image has
                // been placed.
                downloadNextDiagram();
            } else {
                image_max_counter = image_counter - 1;
                image_counter = 0;
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }
    }
}
