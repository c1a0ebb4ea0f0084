package com.albetor.somtodo.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.Premium;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.ui.phone.LoginActivity;
import com.albetor.somtodo.util.PrefUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What the premium tests share: sign-in on the app's own screen, the server's view, and a store that sells (tests only). */
final class PremiumSteps {

    private PremiumSteps() {}

    /** Signs in on LoginActivity as the sign-in chooser's Albetor button opens it. */
    static void signIn(String user, String password) {
        Activity login = AppDriver.launch(new Intent(LoginActivity.ACTION_LOGIN));
        ((EditText) login.findViewById(R.id.username_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        AppDriver.await(login::isFinishing);
    }

    /** The signed-in account's premium state as the server answers it. */
    static Premium serverPremium(Context context) throws IOException {
        return api(context).premium();
    }

    /** A month bought on the server with no purchase token, as an older purchase left it. */
    static String payOnServerWithoutToken(Context context) throws IOException {
        return api(context).pay("GPA.old", "albetor.todo.premium.1.android", 3900, "KRW", "1", 0, 1, null, "", "").getEnddate();
    }

    private static SomApi api(Context context) {
        SomApi api = new SomApi(context);
        api.setAccessToken(PrefUtils.getOAuthToken(context), PrefUtils.getOAuthTokenSecret(context));
        return api;
    }

    /** A purchase as Play sends it; JSON purchaseState 0 is purchased, 4 pending. */
    static Purchase purchase(String productId, String token, int jsonState) {
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", jsonState)
                    .put("purchaseToken", token).put("acknowledged", false);
            return new Purchase(json.toString(), "signature");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A store that sells every product and owns what was bought; it logs what it was asked. */
    static final class PaidStore implements BillingClient.StoreAnswers {
        final List<Purchase> owned = new ArrayList<>();
        final List<String> asked = new ArrayList<>();

        @Override
        public List<Purchase> queryPurchases(String productType) {
            asked.add("query " + productType);
            return productType.equals(BillingClient.ProductType.SUBS) ? new ArrayList<>(owned) : new ArrayList<>();
        }

        @Override
        public List<Purchase> purchase(ProductDetails productDetails) {
            asked.add("buy " + productDetails.getProductId());
            Purchase bought = PremiumSteps.purchase(productDetails.getProductId(), "token-" + owned.size(), 0);
            owned.add(bought);
            List<Purchase> list = new ArrayList<>();
            list.add(bought);
            return list;
        }
    }
}
