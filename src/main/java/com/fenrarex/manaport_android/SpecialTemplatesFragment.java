/*
 * Downloads the list of special template names for the selected data source and shows them as a
 * tappable list, where a tap opens the graphics screen for that template. onCreate builds the
 * request URL through Utils and starts GetSpecialTemplateList at once, before the view exists.
 * onViewCreated finds the RecyclerView and installs the divider and the touch handling. The task's
 * onPostExecute then attaches a fresh adapter over dataList. The task fills dataList off the main
 * thread and reports failures by toasts posted through Utils.runOnUiThread. The host activity must
 * be a ManaHomeActivity, whose refresh animation is stopped after each download.
 */
package com.fenrarex.manaport_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenrarex.manaport_android.adapters.SpecialTemplatesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTemplatesFragment extends Fragment {

    private static final String TAG = "SpecialTemplatesFragment";
    private ProgressDialog pDialog;
    /**
     * Raw list holding template names as Strings. The background task clears and refills it, and
     * the adapter and the tap handler read it by position.
     */
    private List dataList = new ArrayList();
    private RecyclerView rv;
    /**
     * Last no-network toast, kept so that a new offline tap cancels it instead of stacking another
     * one.
     */
    private Toast toast;
    /**
     * Static, so every instance of this fragment shares it; onCreate sets it before the download
     * starts.
     */
    private static String url;
    private String jsonStr;
    private Context context = getActivity();
    private SpecialTemplatesAdapter mAdapter;

    public SpecialTemplatesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = Utils.getUrl(SpecialTemplatesFragment.class.getSimpleName(), getContext());
        // Started in onCreate, so the request runs while the view is still being built; the list
        // only gets an adapter when the task finishes.
        new GetSpecialTemplateList().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_special_templates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        rv = getView().findViewById(R.id.recycler_viewDT);
        rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        rv.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
                                                            rv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // While offline a tap only shows a toast and does not open the item screen.
                if (Utils.isConnected(getContext())) {

                    mAdapter.notifyItemChanged(position);

                    // The launch is posted to a Handler instead of running inline, so it runs
                    // after this touch callback returns and after the row-change notification is
                    // queued.
                    Handler h = new Handler();
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            Intent iDT = new Intent(getContext(), GraphicsActivitySingle.class);
                            iDT.putExtra("HOST", "SPECIAL_TEMPLATES");
                            // The template name at the tapped position becomes the SERVICE extra.
                            // Position is final, so the delayed runnable reads the same index that
                            // was tapped.
                            iDT.putExtra("SERVICE", dataList.get(position).toString());
                            startActivity(iDT);
                        }
                    };
                    h.postDelayed(r, 1);
                }
                else {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getContext(),
                                           getString(R.string.error_no_network_connection),
                                           Toast.LENGTH_LONG);
                    Utils.centerText(toast.getView());
                    toast.show();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }

    @Override
    public void onDestroy() {
        // A download still running when the screen goes must not leave its dialog behind.
        if (pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    private class GetSpecialTemplateList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            // During pull-to-refresh the refresh animation already shows progress, so the dialog
            // is created but not shown. isShowing then stays false and the later dismiss is
            // skipped.
            if (!Utils.isPTRrefreshing()) {
                pDialog.setMessage("Downloading...");
                pDialog.setCancelable(false);
                pDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            jsonStr = sh.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    // The list is cleared only after a non-null response, so a failed request
                    // leaves the previous names in place. A parse failure after this point leaves
                    // the list empty or only partly filled.
                    dataList.clear();
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray dataArray = jsonObj.getJSONArray("specialtemplates");

                    // For a body such as {"specialtemplates": ["a", "b"]} the list becomes ["a",
                    // "b"], in array order; each entry must be readable as a string.
                    for (int i = 0; i < dataArray.length(); i++) {

                        String service = dataArray.getString(i);
                        dataList.add(service);

                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Toasts must be shown on the main thread, and Utils.runOnUiThread also drops
                    // this one if the fragment is gone by then.
                    Utils.runOnUiThread(SpecialTemplatesFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_json_parsing) + " (" + e.getMessage() + ")",
                                    Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    });

                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                Utils.runOnUiThread(SpecialTemplatesFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // A null body is told apart by the status code held in Utils. A 401 or a
                        // 403 gets its own license-key message, and any other code gets the
                        // generic empty-response message.
                        if (Utils.getHttpStatusCode() == 401) {
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_license_key_in_app),
                                    Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                        else if (Utils.getHttpStatusCode() == 403) {
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_license_key_403),
                                    Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                        else {
                            Toast toast = Toast.makeText(getContext(),
                                    getString(R.string.error_json_null),
                                    Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The screen may have been left while the download ran.
            if (!isAdded())
                return;
            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            ((ManaHomeActivity) getActivity()).stopPTRanimation();

            /**
             * Updating parsed JSON data into the RecyclerView
             * */
            mAdapter = new SpecialTemplatesAdapter(dataList);
            // A new adapter and layout manager are installed after each completed download instead
            // of the old adapter being updated in place.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            rv.setLayoutManager(mLayoutManager);
            rv.setAdapter(mAdapter);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
