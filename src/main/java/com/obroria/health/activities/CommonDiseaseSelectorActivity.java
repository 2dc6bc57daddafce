/*
 * Lets the user tick common diseases grouped under category headers and save the selection.
 * TheAdapter copies the shared disease list from WRUserInfo, separates the categories (parentId
 * "0"), and orders the remaining entries so each category's diseases sit together under one sticky
 * header. Checkbox changes edit only that copy. The Save menu item collects the chosen ids and
 * sends them; on success it writes the choice back to the shared list, posts updateSelfInfo and
 * closes. A failed save leaves the shared list unchanged.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.common.Event;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum.ContentType;
import com.obroria.common.WREnum.OperationType;
import com.obroria.common.WREnum.WELLPage;
import com.obroria.health.R;
import com.obroria.health.bean.CommonDisease;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.BasicRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 常见疾病选择页面
 */
public class CommonDiseaseSelectorActivity extends BaseActivity {

    /*********************************************
     * fields
     *********************************************/
    TheAdapter adapter;

    /**
     * Filled by getView with the id of each row drawn with status "yes".
     */
    private List<String> preliminaryList;   //原始选择

    /*********************************************
     * UI fields
     *********************************************/

    @ViewInject(R.id.list_view)
    StickyListHeadersListView stickyList;                  //分组列表

    /*********************************************
     * user methods / actions and callbacks
     *********************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.fragment_me);

        // 注册xutils
        x.view().inject(this);

        // 试图初始化
        preliminaryList = new ArrayList<>();

        // Ticking is handled by each row's checkbox listener set in getView.
        adapter = new TheAdapter(this);
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(adapter);
    }

    @Override
    protected String getPageName() {
        return WELLPage.common_diseases.toPageName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 增加Menu项
        final int groupId = 0;
        final int itemSaveId = 100;
        // The item is added only when the menu has no id 100, so repeated calls add no second Save
        // button.
        MenuItem item = menu.findItem(itemSaveId);
        if (item == null) {
            item = menu.add(groupId, itemSaveId, 0, null);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setTitle(R.string.save);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        // 保存
        int id = item.getItemId();
        // 100 is the Save item id set in onCreateOptionsMenu; any other id goes to the base class.
        if (id == 100) {
            final List<String> tempList = new LinkedList<>();
            for (CommonDisease obj : adapter.getDataList()) {
                // isChosen() decides which ids are sent, and the ids keep the list's row order.
                if (obj.isChosen()) {
                    tempList.add(obj.id);
                }
            }

            // At most six diseases may be saved; seven or more shows an error and sends nothing.
            if (tempList.size() > 6) {
                showError(R.string.error_common_disease_count);
                return true;
            }

            // 更新
            String deleteIdText = "";
            boolean isAdd = false;
            // Ids are joined with "|": chosen ids 3 and 7 give "3|7" with isAdd true; with nothing
            // chosen the text stays empty and isAdd is false.
            if (tempList.size() > 0) {
                deleteIdText = TextUtils.join("|", tempList);
                isAdd = true;
            }

            showProgress(null);

            BasicRequest.operationWithType(this, OperationType.user_common_diseases, ContentType.none, deleteIdText, isAdd,
                    new WRCallBack.OnRequestFinished() {
                        @Override
                        public void onSuccess(Object user_data) {
                            // Marks each disease in the shared list as chosen exactly when its id
                            // was sent, so the profile matches what the server accepted.
                            for (CommonDisease obj : WRUserInfo.selfInfo().getCommonDiseases()) {
                                obj.setChoose(tempList.contains(obj.id));
                            }

                            // 更新个人信息
                            Event.post(Event.EventType.updateSelfInfo);

                            // 隐藏提示
                            hideProgress();

                            // 关闭页面
                            finish();
                        }

                        @Override
                        public void onFailed(String errorText) {
                            // On failure only the spinner goes away; the screen stays open and
                            // keeps the user's ticks.
                            hideProgress();
                        }
                    });
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /*********************************************
     * other use methods
     *********************************************/
    class TheAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {
        /*********************************************
         * fields
         *********************************************/
        Context context = null;
        private LayoutInflater inflater;

        /**
         * Rows in display order; after the constructor runs it holds diseases only, with the
         * categories removed.
         */
        List<CommonDisease> dataList;
        /**
         * Entries with parentId "0"; a disease's section number is its category's index in this
         * list.
         */
        final List<CommonDisease> categoryList = new LinkedList<>();

        /*********************************************
         * initialize
         *********************************************/
        public TheAdapter(Context context) {
            this.context = context;

            inflater = LayoutInflater.from(context);

            // 获取疾病列表
            // 深度clone
            Gson gson = new Gson();
            // The JSON round trip yields separate objects, so checkbox edits change no entry of
            // the shared list before a successful save.
            String jsonString = gson.toJson(WRUserInfo.selfInfo().getCommonDiseases());
            dataList = gson.fromJson(jsonString, new TypeToken<List<CommonDisease>>(){}.getType());
            if (dataList == null) {
                dataList = new LinkedList<>();
            }

            // 分出疾病分类
            for (CommonDisease obj: dataList) {
                // parentId "0" marks a category.
                if (obj.parentId.equalsIgnoreCase("0")) {
                    categoryList.add(obj);
                }
            }

            dataList.removeAll(categoryList);

            // tempList is not reset between categories, so it gathers each category's diseases in
            // category order; each pass removes everything gathered so far from dataList.
            List<CommonDisease> tempList = new LinkedList<>();
            for (CommonDisease categoryObj: categoryList) {
                for (CommonDisease obj: dataList) {
                    if (obj.parentId.equalsIgnoreCase(categoryObj.id)) {
                        tempList.add(obj);
                    }
                }

                dataList.removeAll(tempList);
            }

            // Example: categories A (id 1) and B (id 2) with x (parent 2), y (parent 1) and z
            // (parent 9) give [y, x, z]: grouped diseases come first, and those whose parent is no
            // category stay at the end.
            dataList.addAll(0, tempList);
        }

        public List<CommonDisease> getDataList() {
            return dataList;
        }

        /*********************************************
         * related to cell view (include HeaderView)
         *********************************************/
        class ViewHolder {
            CheckBox checkBox;
        }
        public int getCount() {
            return dataList.size();
        }
        public Object getItem(int position) {
            return dataList.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Views are recycled, so the holder keeps the checkbox and every call rebinds its text,
         * tag and checked state.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_list_style_check, parent, false);
                holder.checkBox = (CheckBox)convertView;
                // One listener is set per created view; it reads the disease from the tag when the
                // change happens, so it writes to whichever disease the row shows at that moment.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        CommonDisease disease = (CommonDisease)compoundButton.getTag(R.id.tag_extra);
                        // Any status other than "yes" is shown unchecked, and a change rewrites it
                        // as "yes" or "no".
                        disease.userStatus = b ? "yes" : "no";
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every row is bound, also one whose parent is no category (section -1), so a recycled
            // view never keeps another disease.
            CommonDisease obj = dataList.get(position);
            holder.checkBox.setText(obj.name);
            // The tag is set before setChecked because setChecked can fire the listener, and the
            // new state must land on this disease, not the one the recycled view showed before.
            holder.checkBox.setTag(R.id.tag_extra, obj);
            holder.checkBox.setChecked(obj.userStatus.equalsIgnoreCase("yes"));

            if (obj.userStatus.equalsIgnoreCase("yes")) {
                preliminaryList.add(obj.id);
            }

            return convertView;
        }
        class HeaderViewHolder {
            TextView textView;
        }
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.ui_section_text, parent, false);
                holder.textView = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Rows outside any category get section -1 and an empty header.
            int section = getSection(position);
            if (section >= 0) {
                CommonDisease commonDisease = categoryList.get(section);
                holder.textView.setText(commonDisease.name);
            } else {
                holder.textView.setText(null);
            }

            return convertView;
        }
        @Override
        public long getHeaderId(int position) {
            // Rows with the same category share an id and therefore one header; all rows with -1
            // share one empty header.
            return getSection(position);
        }
        /**
         * Finds the category whose id matches the row's parentId, ignoring case, by a linear
         * search; returns its index or -1.
         */
        int getSection(int position) {
            CommonDisease disease = dataList.get(position);
            int section = -1;
            for (CommonDisease obj: categoryList) {
                if (obj.id.equalsIgnoreCase(disease.parentId)) {
                    section = categoryList.indexOf(obj);
                    break;
                }
            }
            return section;
        }

        /*********************************************
         * callbacks
         *********************************************/
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

    }

}
