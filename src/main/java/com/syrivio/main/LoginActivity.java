/*
 * Signs a user in against a remote login endpoint and, on success, stores the account and server
 * data before opening HomeActivity. A click on the login button checks the two fields and the
 * connection, then calls getFileDetails, which posts the username and password with Volley. The
 * response listener only copies the body into FileDetails. The request-finished listener then
 * parses it, saves account values through Utils and hands the JSON to parseIT, which writes server
 * entries into the connection_data preferences and starts the next screen. SavedLanguage is
 * static, which lets onResume rebuild the screen after the language is changed elsewhere.
 */
package com.syrivio.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrivio.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    String m_strEmail, m_strPassword;
    EditText editEmailView, editPasswordView;

    Button loginBtn;

    String FileDetails = "";

    /**
     * Static, so it keeps the language code across recreations of this activity; onResume compares
     * the stored setting against it.
     */
    static String SavedLanguage = "";

    RelativeLayout overlay;

    final Random r = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_v2);

        SavedLanguage = Utils.readlanguage(this).getLanguage();

        initView();


        Window window = getWindow();
        window.setStatusBarColor(Color.argb(255,  6,  9,  25));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the return from LanguageSelectActivity with a new saved language code.
        // SavedLanguage is updated before recreating, so the new instance finds the two matching.
        if (SavedLanguage != Utils.readlanguage(this).getLanguage()) {
            SavedLanguage = Utils.readlanguage(this).getLanguage();
            recreate();
        }
    }

    private void initView() {

        overlay = findViewById(R.id.overlayLayout);

        overlay.setVisibility(View.GONE);

        loginBtn = findViewById(R.id.btnLogin);
        editEmailView = findViewById(R.id.editEmail);
        editPasswordView = findViewById(R.id.editPassword);

        // Prefills the fields only when the remember flag is set and each stored value is
        // non-empty; the flag is written true after a successful login.
        if (Utils.readRemember(getApplicationContext())) {
            if (!Utils.readusername(getApplicationContext()).equalsIgnoreCase(""))
                editEmailView.setText(Utils.readusername(getApplicationContext()));

            if (!Utils.readpassword(getApplicationContext()).equalsIgnoreCase(""))
                editPasswordView.setText(Utils.readpassword(getApplicationContext()));

        }
        loginBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editEmailView.setError(null);
                    editPasswordView.setError(null);

                    m_strEmail = editEmailView.getText().toString();
                    m_strPassword = editPasswordView.getText().toString();

                    // Only the first empty field gets an error. The request is sent only when both
                    // fields are filled and a connection is present.
                    if (TextUtils.isEmpty(m_strEmail))
                        editEmailView.setError(getString(R.string.error_field_required));
                    else if (TextUtils.isEmpty(m_strPassword))
                        editPasswordView.setError(getString(R.string.error_field_required));
                    else {
                        /* Connect to Webservice to get file and password */
                        if (Utils.hasInternetConnection(getApplicationContext())) {
                            getFileDetails();
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                    }
                }

        });
    }

    private void getFileDetails() {



        // The overlay and the button text signal a login in progress; each failure path below
        // hides the overlay again.
        overlay.setVisibility(View.VISIBLE);

        loginBtn.setText(getString(R.string.logging_in));

        // Cleared so that a body left from an earlier attempt is never parsed as the result of
        // this one.
        FileDetails = "";

        // A new queue is made for each attempt and is stopped in the finished listener once its
        // single request is done.
        RequestQueue queue = Volley.newRequestQueue(this);



        int MY_SOCKET_TIMEOUT_MS=500000;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,1,1.0f);



        StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.LoginUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {

                Log.d("LRSP", "Login response received");

                // Only stores the body; parsing waits for the finished listener, which Volley
                // calls after this response listener.
                FileDetails = response;
                Data.isConnectionDetails = true;

                overlay.setVisibility(View.GONE);
                loginBtn.setText(getString(R.string.title_activity_login));

            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("LRSP", "Login response error - "+error.toString());
                        // After this error the finished listener also runs, finds FileDetails
                        // empty and takes its empty-response branch.
                        Toast.makeText(LoginActivity.this, getString(R.string.an_error_occurred)+error.toString(), Toast.LENGTH_LONG).show();

                        overlay.setVisibility(View.GONE);
                        loginBtn.setText(getString(R.string.title_activity_login));
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when it builds the POST body, so it sends the values read from
                // the fields at click time.
                Map<String, String>  params = new HashMap<>();
                params.put("username", m_strEmail);
                params.put("password", m_strPassword);


                return params;
            }
        };
        postRequest.setShouldCache(false);
        queue.add(postRequest);

        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>()
        {
            @Override
            public void onRequestFinished(Request<String> request)
            {
                queue.stop();
                if (!FileDetails.equalsIgnoreCase("")) {
                    try {
                        // Expects a JSON object with a boolean success field; an unparsable body
                        // or a missing field lands in the catch below.
                        JSONObject jsonResponse = new JSONObject(FileDetails);

                        boolean status = jsonResponse.getBoolean("success");

                        if (status) {

                            // On success, the typed login and the server-issued username, password
                            // and next due date are stored. A missing key throws partway through,
                            // which leaves the values already saved in place and reports the
                            // error.
                            Utils.saveRemember(getApplicationContext(), true);

                            Utils.saveislogin(getApplicationContext(), true);
                            Utils.saveusername(getApplicationContext(), m_strEmail);
                            Utils.saveserveruser(getApplicationContext(), jsonResponse.getString("username"));
                            Utils.savepassword(getApplicationContext(), m_strPassword);
                            Utils.saveserverpassword(getApplicationContext(), jsonResponse.getString("password"));
                            Utils.saveexpiry(getApplicationContext(), jsonResponse.getString("nextdue"));





                            parseIT(jsonResponse);

                        } else {
                            Log.d("LRSP", "Login response in post request");
                            loginBtn.setText(getString(R.string.title_activity_login));
                            overlay.setVisibility(View.GONE);
                            // On failure the server's message field is shown; if that field is
                            // absent, the catch below reports the exception instead.
                            String error_msg = jsonResponse.getString("message");

                            Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT).show();

                        }
                    } catch (Exception e) {
                        Log.d("LRSP", "Login response in post error");
                        loginBtn.setText(getString(R.string.title_activity_login));
                        overlay.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, getString(R.string.an_error_occurred)+e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Reached when no body arrived, including after network errors already handled
                    // by the error listener.
                    Log.d("LRSP", "Login MOAE");
                    loginBtn.setText(getString(R.string.title_activity_login));
                    overlay.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void parseIT(JSONObject response) {

        Utils.deletejson();

        Utils.writejson(this, response.toString());

        try {
            // gets the server list
            JSONArray jsonArray = response.getJSONArray("server");

            // Each server entry overwrites the same keys in connection_data, so only the last
            // entry's values remain. With three servers, for example, the third one's city,
            // country, flag, IP and port are kept.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String City = jsonObject.getString("city");
                String Country = jsonObject.getString("country");
                String Image = jsonObject.getString("flag");
                String Ip = jsonObject.getString("server_ip");
                String Port = jsonObject.getString("server_port");

                // Creates a new variable to store all connection details in it
                SharedPreferences SharedAppDetails = getSharedPreferences("connection_data", MODE_PRIVATE);
                // Variable used to edit the shared preferences
                SharedPreferences.Editor Editor1 = SharedAppDetails.edit();

                Editor1.putString("city", City);
                Editor1.putString("country", Country);
                Editor1.putString("image", Image);
                Editor1.putString("ip", Ip);
                Editor1.putString("port", Port);

                Editor1.apply();

                // These flags are set only when the list has at least one entry; an empty list
                // still leads on to HomeActivity.
                App.hasFile = true;
                App.abortConnection = true;
            }

            // The finished listener already runs on the main thread, so this runs at once. finish
            // removes the login screen from the back stack before the slide transition.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            });


        } catch (Exception e) {
            // A missing server list or field stops the loop and skips navigation; the overlay is
            // hidden and the error is shown.
            overlay.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.an_error_occurred)+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public methods taking a View match the signature Android requires for layout onClick
     * handlers; this one opens the provider's site in a browser.
     */
    public void browser1(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-site.example/"));
        startActivity(browserIntent);
    }

    /**
     * Opens the password reset web page in the browser.
     */
    public void browser2(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/index.php?rp=/password/reset"));
        startActivity(browserIntent);
    }

    /**
     * After a language is chosen there, onResume here notices the change and recreates this
     * screen.
     */
    public void languageSet(View view) {
        Intent intent = new Intent(this, LanguageSelectActivity.class);
        startActivity(intent);
    }
}
