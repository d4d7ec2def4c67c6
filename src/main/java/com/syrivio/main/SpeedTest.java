/*
 * Measures download speed and shows the device's public IP address. On creation a one-shot Volley
 * request fetches the address, and each button tap starts a background thread that runs a timed
 * download with SpeedTestSocket. The listener callbacks arrive off the main thread, so every view
 * update is posted to the main looper or routed through showFailure. getMB feeds the gauge whole
 * megabytes per second, while formatRate builds the readable label.
 */
package com.syrivio.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.syrivio.main.Util.Utils;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class SpeedTest extends AppCompatActivity {
    PointerSpeedometer psd;
    Button testspeed;
    TextView dltxt,tv_ip;
    /**
     * Raw body of the IP lookup; it stays empty until a successful response arrives and is read by
     * the request-finished listener.
     */
    String ipResponse = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        psd = findViewById(R.id.pointerSpeedometer);
        dltxt = findViewById(R.id.dltext);

        tv_ip = findViewById(R.id.ipAddr);

        fetchIpAddress();

        testspeed = findViewById(R.id.testspeed);
        testspeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label stays like this until completion or a failure sets it back.
                testspeed.setText(getString(R.string.testing));
                // The download blocks, so it runs on its own thread instead of the main thread.
                Thread t = new Thread(){
                    @Override
                    public void run() {
                        try {
                            SpeedTestSocket sts = new SpeedTestSocket();
                            sts.addSpeedTestListener(new ISpeedTestListener() {

                                @Override
                                public void onCompletion(SpeedTestReport report) {
                                    // The gauge gets the floored value from getMB, while the text
                                    // shows the finer figure from formatRate.
                                    float mb = getMB(report.getTransferRateOctet());
                                    String btext = formatRate(report.getTransferRateOctet());

                                    // Views may only be touched on the main thread, so the update
                                    // is posted to a Handler on the main looper.
                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            psd.speedTo(mb,100);
                                            dltxt.setText(getString(R.string.download_speed)+btext);
                                            testspeed.setText(R.string.test_network_speed);
                                        }
                                    };
                                    uiHandler.post(runnable);
                                }

                                @Override
                                public void onError(SpeedTestError speedTestError, String errorMessage) {
                                    // called when a download/upload error occur
                                    Log.e("SpeedtestERR","Error! "+errorMessage);
                                    showFailure(errorMessage);
                                }

                                @Override
                                public void onProgress(float percent, SpeedTestReport report) {

                                    float mb = getMB(report.getTransferRateOctet());
                                    String btext = formatRate(report.getTransferRateOctet());

                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // grow the gauge range when the speed exceeds it
                                            if(mb > psd.getMaxSpeed()){
                                                // There is one doubling per update. With a maximum
                                                // of 100, a reading of 150 raises it to 200, while a
                                                // reading of 450 only reaches 200 on this update.
                                                psd.setMaxSpeed(psd.getMaxSpeed()*2);
                                            }
                                            psd.speedTo(mb,100);
                                            dltxt.setText(getString(R.string.download_speed)+btext);
                                        }
                                    };
                                    uiHandler.post(runnable);

                                    // called to notify download/upload progress

                                }
                            });

                            // Requests a download from Utils.SpeedTestUrl capped at 10000 ms, with
                            // progress reported every 100 ms; onCompletion then gives the final
                            // rate.
                            sts.startFixedDownload(Utils.SpeedTestUrl, 10000,100);

                        }catch(Exception e){
                            // Any exception while setting up or starting the test goes through
                            // showFailure, which also resets the button.
                            showFailure(e.getMessage());
                        }
                    }
                };
                t.start();
            }
        });
    }


    /** Shows a failed test's message and puts the button label back, from any thread. */
    private void showFailure(String message) {
        // runOnUiThread lets callers on the test thread reach the Toast and the button, which must
        // be used on the main thread.
        runOnUiThread(() -> {
            Toast.makeText(getApplicationContext(),getString(R.string.error)+message,Toast.LENGTH_LONG).show();
            testspeed.setText(R.string.test_network_speed);
        });
    }

    /**
     * Chooses a unit from the byte rate and formats with up to two decimals: 500 gives "500 B/s",
     * 2048 gives "2 KB/s", exactly 1048576 stays in the KB branch as "1024 KB/s", and 3500000
     * gives "3.34 MB/s".
     */
    private String formatRate(BigDecimal spd){

        double diffIn = spd.doubleValue();
        String bytes = "";

        DecimalFormat df = new DecimalFormat("#.##");

        if (diffIn <1024)
        {
            bytes = Math.round(diffIn)+" B/s";
        }
        else if (diffIn >= 1024 && diffIn <= 1024*1024)
        {
            bytes = df.format(diffIn / 1024)+" KB/s";
        }else {
            bytes = df.format(diffIn / (1024 * 1024))+" MB/s";
        }

        return bytes;
    }

    /**
     * Converts bytes per second to megabytes and floors the result, so 3500000 becomes 3.34 and
     * then 3.0; any rate under 1048576 shows as 0 on the gauge.
     */
    private float getMB(BigDecimal spd){
        float mb = (spd.floatValue())  / (1024 * 1024);
         mb = (float) Math.floor(mb);
        return mb;
    }

    private void fetchIpAddress(){
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest ipRequest = new StringRequest(Request.Method.GET, Utils.IpLookupUrl,
                response -> {
                    ipResponse = response;
                    Log.d("SPIP", "Speedtest iP: " + ipResponse);
                }, error -> {
        }
        );
        // Caching is off and the queue's cache is cleared, so the lookup fetches the current
        // address instead of a stored reply.
        ipRequest.setShouldCache(false);
        queue.getCache().clear();

        queue.add(ipRequest);
        // Runs for every finished request, failed ones included. An empty ipResponse means no
        // response arrived, so the field is left unchanged. A parse error also leaves it
        // unchanged.
        queue.addRequestFinishedListener(request -> {
            // The queue is created for this one request, so it is stopped once that request
            // finishes.
            queue.stop();
            if (!ipResponse.equalsIgnoreCase("")) {
                try {
                    JSONObject jsonResponse = new JSONObject(ipResponse);
                    // The address is read from the JSON field "query"; a missing field throws and
                    // is ignored.
                    tv_ip.setText(jsonResponse.getString("query"));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
