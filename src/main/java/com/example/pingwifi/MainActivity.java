/*
 * Lets the user pick one of two URLs with buttons, runs a single timed request through
 * ApiConnection, and shows the outcome in a toast and a text view. A busy flag is set on each
 * click that starts a request and cleared in every listener callback, so no second request starts
 * while one is pending.
 */
package com.example.pingwifi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private TextView txtResult;

    /**
     * This stays true from a click that starts a request until a listener callback runs; both
     * happen on the main thread.
     */
    private boolean InPinWifi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This must run before any click, because testConnection uses the client and handler that
        // init creates.
        ApiConnection.init(this);

        // 找到TextView物件
        txtResult = findViewById(R.id.txtResult);

        // 找到Button物件
        Button btnBaidu = findViewById(R.id.btnBaidu);
        btnBaidu.setOnClickListener(onClickListener);

        // 找到Button物件
        Button btnGoogle = findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps made while a request is pending only show a toast and leave the URL unchanged.
            if (InPinWifi){
                Toast.makeText(MainActivity.this,"等待網頁回應，請稍候...",Toast.LENGTH_SHORT).show();
            }else{
                InPinWifi = true;
                // An id that matches neither button keeps the previously set URL, and that URL is
                // still requested.
                switch (view.getId()) {
                    case R.id.btnBaidu:
                        ApiConnection.setPinUrl(getString(R.string.pin_url_baidu));
                        break;
                    case R.id.btnGoogle:
                        ApiConnection.setPinUrl(getString(R.string.pin_url_google));
                        break;
                }
                startPinUrl();
            }
        }
    };

    private void startPinUrl(){
        ApiConnection.testConnection(new ApiConnection.OnTestConnectionListener() {
            // 当 HTTP 请求成功时执行的回调方法
            @Override
            public void onRequestSuccess(String timeInterval) {
                InPinWifi = false;
                Toast.makeText(MainActivity.this, "成功", Toast.LENGTH_SHORT).show();
                // The URL is read when the callback runs; the busy flag blocks other clicks until
                // then, so it is still the one this click set.
                txtResult.setText(ApiConnection.getPinUrl() + "\n呼叫成功");
            }

            // 当 HTTP 请求失败时执行的回调方法
            @Override
            public void onRequestFail(String error) {
                InPinWifi = false;
                Toast.makeText(MainActivity.this, "失敗", Toast.LENGTH_SHORT).show();
                txtResult.setText(ApiConnection.getPinUrl() + "\n失敗原因：" + error);
            }

            // 当网络或服务器出现问题时执行的回调方法
            @Override
            public void onNetworkOrServerFailed(String error) {
                InPinWifi = false;
                Toast.makeText(MainActivity.this, "失敗", Toast.LENGTH_SHORT).show();
                txtResult.setText("沒有網路");
            }
        });
    }
}
