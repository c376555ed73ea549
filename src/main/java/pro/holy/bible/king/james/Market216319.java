package pro.holy.bible.king.james;

import android.content.Context;
import android.widget.Toast;

public class Market216319 {

    public void runIntent(Context context) {
        String uri;

        uri = context.getApplicationContext().getResources().getString(R.string.Market216319_sublink);
        if(IntentUtils.isAmazonMarket()){
            String amazonId = IntentUtils.getAmazonId(uri);
            // An empty id shows a toast, and nothing is logged for this branch.
            if(amazonId.length() > 0){
                IntentUtils.openMarketLink(context, "amzn://apps/" + amazonId, ("http://www.amazon.com/gp/mas/dl/" + amazonId));
                Analytics.logEvent("Market", "amzn://apps/" + amazonId,  null);
                Analytics.logEvent("Market", "Amazon", null);
                Analytics.commit();
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(IntentUtils.isSamsungMarket()){
            String samsungLink = IntentUtils.getSamsungLink(context, uri);
            // A null or empty link is skipped without a toast or log event.
            if(samsungLink != null && !samsungLink.equals("")){
                IntentUtils.openMarketLink(context, samsungLink, samsungLink);
                Analytics.logEvent("Market", samsungLink,  null);
                Analytics.logEvent("Market", "Samsung Apps", null);
                Analytics.commit();
            }
        }
        else{
            IntentUtils.openMarketLink(context, "market://" + uri,
                    (!uri.startsWith("details?") && !uri.startsWith("developer?")
                            ? uri.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/"
                            : "http://play.google.com/store/apps/") + uri);
            Analytics.logEvent("Market", "market://" + uri,  null);
            Analytics.logEvent("Market", "Google Play", null);
            Analytics.commit();
        }



        // Runs on every call, even when no link was opened.
        Analytics.trackScreen("Market");
        Analytics.dispatch();
    }
}
