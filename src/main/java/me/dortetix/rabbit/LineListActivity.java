/*
 * Lets the user pick a server line from a list and hands the choice to the rest of the app through
 * shared preferences and a "refreshLine" broadcast. loadLine runs at creation: it uses the cached
 * list when it is under 60 minutes old, otherwise githubHtml fetches it, falling back to
 * gitlabHtml on failure. Every source carries the same envelope: JSON with a code and
 * hex-encrypted data, which decrypts to Base64 text that decodes to a JSON list of
 * VpnServiceModel. initGroupListView builds the rows, and the loaders then store that list in
 * modelList, where the row click handler looks up the tapped line by id.
 */
package me.dortetix.rabbit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.util.List;

import me.dortetix.rabbit.core.XiaoHaVpnService;
import me.dortetix.rabbit.model.EncryptionJson;
import me.dortetix.rabbit.model.VpnServiceModel;
import me.dortetix.rabbit.okhttp.CallBackUtil;
import me.dortetix.rabbit.okhttp.OkhttpUtil;
import me.dortetix.rabbit.util.Common;
import me.dortetix.rabbit.util.EncryptDecrypt;

import okhttp3.Call;

public class LineListActivity extends AppCompatActivity {

    private QMUITopBar topBar;
    private QMUIGroupListView groupListView;
    private SharedPreferences.Editor editor;
    /**
     * Language code of the first configured locale; anything other than "zh" switches row titles
     * and the saved name to the English nickname.
     */
    private String lang;

    /**
     * Private preferences that hold both the cached envelope with its sync time and the currently
     * chosen line.
     */
    private SharedPreferences spf;
    /**
     * Only loadLine uses this dialog; the two network methods build their own local dialogs.
     */
    private QMUITipDialog nodeDialog;
    /**
     * Key of the cache entry, which holds the raw server envelope, trimmed and Base64-encoded, not
     * the decrypted list.
     */
    private String SPF_KEY = "lineJson";

    /**
     * Set only after a list has been parsed and shown; the click handler searches it by the id
     * stored in each row's tag.
     */
    private List<VpnServiceModel> modelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_line_list);

        topBar = findViewById(R.id.topbar);
        groupListView = findViewById(R.id.groupListView);

        spf=getSharedPreferences("alf0T2nIVerdDPOu",MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = this.getResources().getConfiguration().getLocales().get(0).getLanguage();//获取语言类型
        }else {
            lang = this.getResources().getConfiguration().locale.getLanguage();
        }

        initTopbar();

        loadLine();
    }

    private void initTopbar() {
        topBar.setTitle(getResources().getString(R.string.lineactivity_title));
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadLine() {
        nodeDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getResources().getString(R.string.getline_tips))
                .create();
        nodeDialog.show();
        // An empty or missing cache entry means no list has been saved yet, so the network path is
        // taken directly.
        if("".equals(spf.getString(SPF_KEY, ""))){
            //如果本地没有线路，则直接网络获取
            githubHtml();
        }else{
            // A missing timestamp defaults to 0, which makes the age huge and forces a refetch.
            Long beforet=spf.getLong("syn_time",0);
            // Integer division floors the age in minutes: 3,599,999 ms gives 59 and the cache is
            // used, while 3,600,000 ms gives 60 and the list is fetched again.
            if((System.currentTimeMillis()-beforet)/1000/60>=60){
                //大于60分钟就重新获取最新
                githubHtml();
            }else{
                //执行解析本地数据
                String basejson=spf.getString(SPF_KEY,"");
                // Undoes only the outer Base64 added when saving; the envelope inside is decrypted
                // again on every cached load.
                String cachedJson = new String(Base64.decode(basejson.getBytes(), Base64.DEFAULT));
                // If the decoded text lacks a "code" field, it is not parsed, so no rows appear
                // and nothing is refetched.
                if (!cachedJson.contains("\"code\"")) {
                    //不是预期的json，不解析
                }else {
                    Gson gson = new Gson();
                    try {
                        EncryptionJson item = gson.fromJson(cachedJson, new TypeToken<EncryptionJson>() {}.getType());
                        // Only code 0 is handled; for any other code the list stays empty and no
                        // error is shown.
                        if (item.getCode() == 0) {
                            // Same steps as the network paths: hex decryption yields Base64 text,
                            // which decodes to the JSON list.
                            String decrypted = EncryptDecrypt.decryptStringFromHex(item.getData());

                            String base64 = new String(Base64.decode(decrypted.getBytes("UTF-8"), Base64.DEFAULT));
                            Log.d("LineListActivity", "base64: " + base64);

                            List<VpnServiceModel> list = gson.fromJson(base64, new TypeToken<List<VpnServiceModel>>(){}.getType());

                            initGroupListView(list);

                            modelList = list;
                        }
                    } catch (Exception e) {
                        // Decryption, decoding or JSON errors on cached data end here with a toast
                        // instead of a network retry.
                        Toast.makeText(LineListActivity.this,getResources().getString(R.string.fial_msg1),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // This dialog closes here on every path. The network paths show and close their own
        // dialogs.
        if (nodeDialog != null && nodeDialog.isShowing()){
            nodeDialog.dismiss();
        }
    }

    private void initGroupListView(List<VpnServiceModel> vpnServiceList){
        // Left icon width of 30 dp, converted to pixels for this device.
        int size = QMUIDisplayHelper.dp2px(LineListActivity.this, 30);

        QMUIGroupListView.Section section = QMUIGroupListView.newSection(LineListActivity.this);
        QMUICommonListItemView itemView;
        // One listener serves every row; it finds the line whose id equals the row's tag.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnServiceModel vpnServiceModel = new VpnServiceModel();
                for (VpnServiceModel vpnServiceModel1: modelList) {
                    // The tag holds the id set in the row loop below, so its string form is parsed
                    // back to a number for comparison.
                    if (vpnServiceModel1.getId() == Integer.valueOf(v.getTag().toString())) {
                        vpnServiceModel = vpnServiceModel1;
                        break;
                    }
                }
                if (vpnServiceModel == null) {
                    Toast.makeText(LineListActivity.this,getResources().getString(R.string.select_line_msg),Toast.LENGTH_SHORT).show();
                }else {
                    // Lines with is_vip equal to 1 only get a toast; nothing is saved and the
                    // activity stays open.
                    if(vpnServiceModel.getIs_vip() == 1){
                        Toast.makeText(LineListActivity.this,getResources().getString(R.string.tips2),Toast.LENGTH_SHORT).show();
                    }else {
                        // Clearing the running flag comes before the new line is saved, so the
                        // service sees the switch.
                        if (XiaoHaVpnService.IsRunning) {
                            XiaoHaVpnService.IsRunning = false;
                        }

                        // The saved name follows the same language rule as the row title, so the
                        // stored name matches what was tapped.
                        String nodeName = vpnServiceModel.getNickname().trim();

                        if (!"zh".equals(lang)) {
                            nodeName = vpnServiceModel.getNickname_en().trim();
                        }
                        //存线路url
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("now_line_name", nodeName);
                        editor.putString("now_line_url", vpnServiceModel.getVpn_addr());
                        editor.putInt("now_is_ban", vpnServiceModel.getIs_ban());
                        editor.putInt("now_is_vip", vpnServiceModel.getIs_vip());
                        // commit writes synchronously, so the new line is on disk before the
                        // broadcast below goes out.
                        editor.commit();

                        //发送广播或者点击切换
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("refreshLine");
                        LineListActivity.this.sendBroadcast(intent);
                        // Closing the list returns to the previous screen once the choice is saved
                        // and announced.
                        finish();
                    }
                }
            }
        };

        for (VpnServiceModel vpnServiceModel: vpnServiceList) {
            Drawable drawable = ContextCompat.getDrawable(LineListActivity.this, R.drawable.line);
            // VIP lines get the vip icon so users can see before tapping that they will be
            // rejected.
            if (vpnServiceModel.getIs_vip() == 1) {
                drawable = ContextCompat.getDrawable(LineListActivity.this, R.drawable.vip);
            }

            String nodeName = vpnServiceModel.getNickname().trim();

            if (!"zh".equals(lang)) {
                nodeName = vpnServiceModel.getNickname_en().trim();
            }
            // The remark becomes the row's detail text; trim drops surrounding whitespace from the
            // server values.
            itemView = groupListView.createItemView(drawable, nodeName,
                    vpnServiceModel.getVpn_remark().trim(), QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_NONE);
            itemView.setTag(vpnServiceModel.getId());
            // Vertical orientation places the remark below the title rather than beside it.
            itemView.setOrientation(QMUICommonListItemView.VERTICAL);
            itemView.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
            section.addItemView(itemView, onClickListener);
        }
        // Every call creates a new section and appends it to the group list.
        section.setLeftIconSize(size,ViewGroup.LayoutParams.WRAP_CONTENT).addTo(groupListView);
    }

    /**
     * First network source for the line list; any failure or parsing exception hands over to
     * gitlabHtml.
     */
    private void githubHtml(){
        final QMUITipDialog nodeDialog = new QMUITipDialog.Builder(LineListActivity.this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(LineListActivity.this.getResources().getString(R.string.getline_tips)).create();
        nodeDialog.show();
        OkhttpUtil.okHttpGet(Common.githubHtmlUrl, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.d("TAG", "githubHtml: 获取HTML内容失败");
                if (nodeDialog != null && nodeDialog.isShowing()){
                    nodeDialog.dismiss();
                }
                // Transport failures fall back to the second source, which shows its own loading
                // dialog.
                gitlabHtml();
            }

            @Override
            public void onResponse(String vpnServiceJson) {
                if (nodeDialog != null && nodeDialog.isShowing()){
                    nodeDialog.dismiss();
                }
                try {
                    Gson gson = new Gson();
                    EncryptionJson item = gson.fromJson(vpnServiceJson, new TypeToken<EncryptionJson>() {}.getType());
                    // A response with a nonzero code is ignored: nothing is shown, cached or
                    // retried.
                    if (item.getCode() == 0) {
                        String decrypted = EncryptDecrypt.decryptStringFromHex(item.getData());

                        String base64 = new String(Base64.decode(decrypted.getBytes("UTF-8"), Base64.DEFAULT));
                        Log.d("TAG", "base64: " + base64);

                        List<VpnServiceModel> vpnServiceList = gson.fromJson(base64, new TypeToken<List<VpnServiceModel>>(){}.getType());
                        Log.d("TAG", "vpnServiceList: " + vpnServiceList.toString());

                        initGroupListView(vpnServiceList);
                        //保存
                        SharedPreferences.Editor editor = spf.edit();
                        // The undecrypted envelope is saved with the current time, which restarts
                        // the 60-minute window that loadLine checks.
                        editor.putString(SPF_KEY, Base64.encodeToString(vpnServiceJson.trim().getBytes(), Base64.DEFAULT));
                        editor.putLong("syn_time", System.currentTimeMillis());
                        editor.apply();
                        editor.commit();

                        modelList = vpnServiceList;
                    }
                } catch (Exception e) {
                    // Exceptions from decryption, decoding or JSON parsing also fall back to the
                    // second source.
                    gitlabHtml();
                }
            }
        });
    }

    /**
     * 上面线路获取失败就直接到GitLab获取
     */
    private void gitlabHtml(){
        // Last source in the chain; a failure here ends with a toast and no further attempt.
        final QMUITipDialog nodeDialog = new QMUITipDialog.Builder(LineListActivity.this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(LineListActivity.this.getResources().getString(R.string.getline_tips)).create();
        nodeDialog.show();
        OkhttpUtil.okHttpGet(Common.gitlabHtmlUrl, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                if (nodeDialog != null && nodeDialog.isShowing()){
                    nodeDialog.dismiss();
                }
                Toast.makeText(LineListActivity.this, LineListActivity.this.getResources().getString(R.string.fial_msg1), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String vpnServiceJson) {
                if (nodeDialog != null && nodeDialog.isShowing()){
                    nodeDialog.dismiss();
                }
                try {
                    Gson gson = new Gson();
                    EncryptionJson item = gson.fromJson(vpnServiceJson, new TypeToken<EncryptionJson>() {}.getType());
                    // Same decryption and caching steps as githubHtml, applied to the second
                    // source's response.
                    if (item.getCode() == 0) {
                        String decrypted = EncryptDecrypt.decryptStringFromHex(item.getData());

                        String base64 = new String(Base64.decode(decrypted.getBytes("UTF-8"), Base64.DEFAULT));
                        Log.d("TAG", "base64: " + base64);

                        List<VpnServiceModel> vpnServiceList = gson.fromJson(base64, new TypeToken<List<VpnServiceModel>>(){}.getType());
                        initGroupListView(vpnServiceList);
                        //保存
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString(SPF_KEY, Base64.encodeToString(vpnServiceJson.trim().getBytes(), Base64.DEFAULT));
                        editor.putLong("syn_time", System.currentTimeMillis());
                        editor.apply();
                        editor.commit();

                        modelList = vpnServiceList;
                    }
                } catch (Exception e) {
                    // Parsing or decryption errors show the same message as a transport failure.
                    Toast.makeText(LineListActivity.this, LineListActivity.this.getResources().getString(R.string.fial_msg1), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
