/*
 * Shows a payment page in a WebView and turns the page's JavaScript callback into this activity's
 * result. The caller passes the page address under "payUrl" and a "userMode" flag that only picks
 * the action bar title. A blocking loading dialog stays up until a page first finishes loading.
 * The page ends the flow by calling PaymentFinished on the object it sees as WebPayInterface.
 */
package ir.galverex.bazarkhodro.userinterface.pay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;

public class PayActivity extends AppCompatActivity {

    LoadingDialog progressDialog;


    private boolean userMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);


        userMode = getIntent().getBooleanExtra("userMode", false);
        String payUrl = getIntent().getStringExtra("payUrl");
        // Strip surrounding quotes from the URL
        if (payUrl.length() > 0 && payUrl.substring(0, 1).equals("\"")) {
            payUrl = payUrl.substring(1);
        }
        if (payUrl.length() > 0 && payUrl.substring(payUrl.length() - 1, payUrl.length()).equals("\"")) {
            payUrl = payUrl.substring(0, payUrl.length() - 1);
        }


        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final WebView wvPay = (WebView) findViewById(R.id.activity_pay_web_view);
        wvPay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wvPay.getSettings().setJavaScriptEnabled(true);
        wvPay.addJavascriptInterface(new PaymentBridge(), "WebPayInterface");
        wvPay.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ViewUtils.dismissDialog(progressDialog);
                // Cleared after the first finished page, so later page loads in the same WebView
                // hand null to dismissDialog instead of the old dialog.
                progressDialog = null;


            }
        });
        CookieManager.getInstance().setAcceptCookie(true);
        wvPay.loadUrl(payUrl);

    }

    private class PaymentBridge {
        @JavascriptInterface
        public void PaymentFinished(boolean success, int orderID) {
            setResult(success ? RESULT_OK : RESULT_CANCELED, null);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setup(this, userMode ? "ارتقا سطح کاربری" : "ارتقا آگهی", false);
        return super.onCreateOptionsMenu(menu);
    }


}
