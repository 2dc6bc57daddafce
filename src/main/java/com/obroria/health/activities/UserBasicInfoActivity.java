/*
 * Shows the signed-in user's profile as a three-column grid. The grid has a head image, six detail
 * rows, a titled block of nine disease slots and a titled block of six photo slots, all read from
 * WRUserInfo.selfInfo() at bind time. Fixed position ranges decide each cell's view type, span and
 * data, so getItemCount, getItemViewType and the offsets in onBindViewHolder and onClick must
 * agree. Tapping the head image or an empty photo slot runs ImagePicker and uploads the picked
 * image; the activity forwards permission and activity results to the picker so the pick can
 * finish. An updateSelfInfo event, posted after a successful edit, rebinds the whole list.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obroria.common.Event;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.UILImagePagerAdapter;
import com.obroria.health.bean.CommonDisease;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.ImageUploader;
import com.obroria.health.tools.ImagePicker;
import com.obroria.health.widget.DefaultStyleViewHolder;
import com.obroria.health.widget.SimpleDividerItemDecoration;

import prirorex.library.utils.Utils;
import prirorex.library.widget.imagebrowser.ImageBrowser;
import prirorex.library.widget.imagebrowser.adapter.ImageAdapter;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UserBasicInfoActivity extends BaseActivity {

    /**
     * Each cell's view type is stored as the ordinal of one of these constants, and
     * ViewType.values()[n] turns it back. getItemViewType, getColumnCount and onCreateViewHolder
     * all share this mapping.
     */
    enum ViewType {
        head,
        item,
        section1,
        disease,
        section2,
        photo,
    }

    /**
     * Number of grid columns. Full-width cells span all of them, while disease and photo cells
     * take one each, so they sit three to a row.
     */
    public static final int SpanCount = 3;
    /**
     * Fixed number of disease slots, nine cells or three rows, however many diseases the user has
     * chosen. Chosen diseases beyond this count get no cell.
     */
    public static final int DiseaseCount = 9;
    /**
     * Fixed number of photo slots at the end of the list; slots past the user's photos show an add
     * button.
     */
    public static final int DiseasePhotoCount = 6;

    /**
     * Filled by x.view().inject in onCreate, so it is null before that call.
     */
    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;
    TheAdapter adapter;
    /**
     * Shared by the head-image and photo-slot taps. It needs the permission and activity results
     * forwarded below to finish a pick.
     */
    ImagePicker imagePicker;
    ImageAdapter imageAdapter;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        // Registered here and unregistered in onDestroy, so updateSelfInfo events reach
        // onEventMainThread only while this screen exists.
        EventBus.getDefault().register(this);
        // Injection must run before recyclerView is used below.
        x.view().inject(this);
        imagePicker = new ImagePicker(this);
        adapter = new TheAdapter(this);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(this, SpanCount);
        // Asks the adapter for each position. The head, rows and section titles then fill a whole
        // row, while disease and photo cells take one column each.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getColumnCount(position);
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.user_basic.toPageName();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ImagePicker receives the result of any permission request it makes while picking.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fixed id 100 links this edit icon to onOptionsItemSelected. The lookup keeps the
        // icon from being added twice if the menu is built again.
        int itemId = 100;
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            item = menu.add(0, itemId, 0, null);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.mipmap.menu_edit);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int id = item.getItemId();
        // Opens the edit screen. When that screen saves, it posts updateSelfInfo, which refreshes
        // this list.
        if (id == 100) {
            showActivity(UserModifyBasicInfoActivity.class);
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delivers the camera or gallery result to the picker, which then calls the CallBack that
        // was given to show.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onEventMainThread(Event event) {
        switch (event.type) {
            case updateSelfInfo:
                // Every cell reads WRUserInfo.selfInfo() when it is bound, so a full rebind is
                // enough to show the saved values.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Shows all current disease photos in a fresh pager adapter. The save button is hidden and a
     * tap closes the browser.
     */
    private void showImageBrowser() {
        imageAdapter = new UILImagePagerAdapter(this, WRUserInfo.selfInfo().getDiseasePhotos());
        ImageBrowser browser = new ImageBrowser(this);
        browser.setShowSaveBtn(false);
        browser.setImageAdapter(imageAdapter);
        browser.setTapDismiss(true);
        browser.show();
    }

    /**
     * Maps positions to cells by fixed ranges. With six titles, the 24 positions are 0 for the
     * head, 1–6 for rows, 7 for the disease title, 8–16 for diseases, 17 for the photo title and
     * 18–23 for photos. It is also the click listener of photo cells.
     */
    class TheAdapter extends RecyclerView.Adapter<DefaultStyleViewHolder>
            implements View.OnClickListener {
        /**
         * Row titles. Their order must match cases 0 to 5 in onBindViewHolder, and their count
         * shifts every later range.
         */
        final List<String> titlesArray = new LinkedList<>();

        protected Context context;

        public TheAdapter(Context context) {
            this.context = context;
            int[] strIds = {
                    R.string.nick_name,
                    R.string.sex,
                    R.string.birth_day,
                    R.string.height,
                    R.string.weight,
                    R.string.bmi,
            };
            for (int res : strIds) {
                titlesArray.add(context.getString(res));
            }
        }

        /**
         * Returns the grid span for a position: 1 for disease and photo cells and SpanCount (3)
         * for every other type.
         */
        public int getColumnCount(int position) {
            int res = SpanCount;
            ViewType type = ViewType.values()[getItemViewType(position)];
            switch (type) {
                case section1:
                case section2:
                case item:
                    break;
                case photo:
                case disease: {
                    res = 1;
                }
                break;
                case head:
                    break;
            }
            return res;
        }

        @Override
        public DefaultStyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = R.layout.item_list_style_2;
            // Converts the ordinal from getItemViewType back to a ViewType to pick the layout;
            // item keeps the default layout.
            ViewType type = ViewType.values()[viewType];
            switch (type) {
                case item:
                    layout = R.layout.item_list_style_2;
                    break;
                case head: {
                    layout = R.layout.item_list_head_image;
                }
                break;
                case section1:
                case section2: {
                    layout = R.layout.ui_section_head_title;
                }
                break;
                case disease: {
                    layout = R.layout.item_list_add_tag;
                }
                break;
                case photo: {
                    layout = R.layout.item_list_add_image;
                }
                break;
            }
            final View view = LayoutInflater.from(context).inflate(layout, parent, false);
            DefaultStyleViewHolder viewHolder = new DefaultStyleViewHolder(view);
            // Listeners are attached once per holder here, not on each bind, so each must find its
            // data at click time. The photo listener reads the position tag set in
            // onBindViewHolder.
            if (type == ViewType.head) {
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picked head image is written to the same cache file every time, and
                        // the upload reads that path. The image size is capped at 320 by 320.
                        final String tempFilePath = new File(getCacheDir(), "self.jpg").getAbsolutePath();
                        imagePicker.show(tempFilePath, 320, 320, new ImagePicker.CallBack() {
                            @Override
                            public void onFinished(String filePath) {
                                ImageUploader.uploadHeadImage(UserBasicInfoActivity.this, tempFilePath);
                            }
                        });
                    }
                });
            } else if (type == ViewType.disease) {
                viewHolder.textView.setClickable(true);
                viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showActivity(CommonDiseaseSelectorActivity.class);
                    }
                });
            } else if (type == ViewType.photo) {
                // Photo taps go to TheAdapter.onClick, which depends on the position tag stored on
                // rootView.
                viewHolder.rootView.setOnClickListener(this);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final DefaultStyleViewHolder holder, int position) {
            // Set on every bind because recycled holders move between positions; onClick reads
            // this tag to find the slot.
            holder.rootView.setTag(position);
            int viewType = getItemViewType(position);
            ViewType type = ViewType.values()[viewType];
            if (type == ViewType.head) {
                WRUserInfo info = WRUserInfo.selfInfo();
                if (!TextUtils.isEmpty(info.headImageUrl)) {
                    Uri uri = Uri.parse(info.headImageUrl);
                    if (uri != null) {
                        SimpleDraweeView draweeView = (SimpleDraweeView) holder.imageView;
                        draweeView.setImageURI(uri);
                    }
                }
            } else if (type == ViewType.item) {
                // Skips the head cell so that position indexes titlesArray; for example, position
                // 1 becomes 0, the nick name.
                position -= 1;
                holder.textView.setText(titlesArray.get(position));
                WRUserInfo info = WRUserInfo.selfInfo();
                String suffix = "";
                switch (position) {
                    case 0: {
                        if (!TextUtils.isEmpty(info.name)) {
                            suffix = info.name;
                        }
                    }
                    break;
                    case 1: {
                        // info.sex is used as an ordinal into WREnum.Sex; for example, 0 picks the
                        // first constant.
                        suffix = WREnum.sexToString(context, WREnum.Sex.values()[info.sex]);
                    }
                    break;
                    case 2: {
                        if (!TextUtils.isEmpty(info.birthday)) {
                            suffix = info.birthday;
                            if (suffix == null) suffix = "";
                            // Keeps only the first 10 characters, so a longer date-time string
                            // shows just its leading part.
                            if (suffix.length() > 10) {
                                suffix = suffix.substring(0, 10);
                            }
                        }
                    }
                    break;
                    case 3: {
                        suffix = info.height + "";
                    }
                    break;
                    case 4: {
                        suffix = info.weight + "";
                    }
                    break;
                    case 5: {
                        // Shown with two decimals: a BMI of 22.456 reads "22.46", followed by its
                        // description in parentheses. When bmi is not above zero, only the number
                        // is shown, such as "0.00".
                        float bmi = Utils.calculateBmi(info.height, info.weight);
                        String bmiDesc = Utils.bmiDesc(context, bmi);
                        suffix = String.format(Locale.getDefault(), "%.2f", bmi);
                        if (bmi > 0) {
                            suffix += String.format(Locale.getDefault(), "(%s)", bmiDesc);
                        }
                    }
                    break;
                }
                holder.detailTextView.setText(suffix);
            } else if (type == ViewType.disease) {
                // Together the three subtractions map positions 8–16 to slots 0–8.
                position -= 1; // head
                position -= titlesArray.size(); // info items
                position -= 1; // section
                String diseaseName;
                // Rebuilt on each bind from the chosen diseases. Slot n shows the n-th chosen
                // disease, and slots with no disease show "+" as an add prompt.
                List<CommonDisease> allDiseases = new LinkedList<>();
                for (CommonDisease disease : WRUserInfo.selfInfo().getCommonDiseases()) {
                    if (disease.isChosen()) {
                        allDiseases.add(disease);
                    }
                }
                if (position < allDiseases.size()) {
                    diseaseName = allDiseases.get(position).name;
                } else {
                    diseaseName = "+";
                }
                holder.textView.setText(diseaseName);
            } else if (type == ViewType.section1) {
                holder.textView.setText(context.getString(R.string.common_disease));
            } else if (type == ViewType.section2) {
                holder.textView.setText(context.getString(R.string.common_disease_photo));
            } else if (type == ViewType.photo) {
                // getItemCount() - DiseasePhotoCount is 24 - 6 = 18, so positions 18–23 become
                // slots 0–5.
                position -= getItemCount() - DiseasePhotoCount;
                if (position < WRUserInfo.selfInfo().getDiseasePhotos().size()) {
                    String url = WRUserInfo.selfInfo().getDiseasePhotos().get(position);
                    if (!TextUtils.isEmpty(url)) {
                        SimpleDraweeView draweeView = (SimpleDraweeView) holder.imageView;
                        draweeView.setImageURI(Uri.parse(url));
                        // Returning here keeps the loaded photo; every other case falls through to
                        // the add-image icon.
                        return;
                    }
                }
                holder.imageView.setImageResource(R.mipmap.icon_add_image);
            }
        }

        @Override
        public int getItemCount() {
            // Must match the ranges in getItemViewType: 2 + 6 + 9 + 1 + 6 = 24 with the current
            // constants.
            int count = 1 + 1; // head + section
            count += titlesArray.size();
            count += DiseaseCount;
            count += 1; // section photo
            count += DiseasePhotoCount; // 6
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // With six titles, diseaseSection is 7 and photoSection is 17. Positions between them
            // are diseases, positions after photoSection are photos, and positions 1–6 fall
            // through to item.
            int diseaseSection = 1 + titlesArray.size();
            int photoSection = diseaseSection + 1 + DiseaseCount;
            ViewType type;
            if (position == 0) {
                type = ViewType.head;
            } else if (position == diseaseSection) {
                type = ViewType.section1;
            } else if (position > diseaseSection && position < photoSection) {
                type = ViewType.disease;
            } else if (position == photoSection) {
                type = ViewType.section2;
            } else if (position > photoSection) {
                type = ViewType.photo;
            } else {
                type = ViewType.item;
            }
            return type.ordinal();
        }

        @Override
        public void onClick(View view) {
            final BaseActivity baseActivity = UserBasicInfoActivity.this;
            // The tag was stored as an int in onBindViewHolder and is unboxed here.
            final int position = (int) view.getTag();
            int viewType = getItemViewType(position);
            if (viewType == ViewType.disease.ordinal()) {
                showActivity(CommonDiseaseSelectorActivity.class);
            } else if (viewType == ViewType.photo.ordinal()) {
                // Same offset as in onBindViewHolder, giving a slot index from 0 to 5.
                int pos = position - (getItemCount() - DiseasePhotoCount);
                // A slot that holds a photo opens the browser over all photos; an empty slot
                // starts a new pick.
                if (pos < WRUserInfo.selfInfo().getDiseasePhotos().size()) {
                    showImageBrowser();
                } else {
                    // A random name gives each pick its own cache file, unlike the fixed
                    // head-image file.
                    final String tempFilePath = new File(getCacheDir(), UUID.randomUUID() + ".jpg").getAbsolutePath();
                    imagePicker.show(tempFilePath, 640, 0, new ImagePicker.CallBack() {
                        @Override
                        public void onFinished(String filePath) {
                            // The progress indicator stays up through the upload and is hidden on
                            // both success and failure.
                            baseActivity.showProgress(R.string.upload_tips);
                            ImageUploader.uploadDiseasePhoto(baseActivity, tempFilePath, new WRCallBack.OnRequestFinished() {
                                @Override
                                public void onSuccess(Object result) {
                                    // Rebinds all cells so the photo slots read the current photo
                                    // list again.
                                    TheAdapter.this.notifyDataSetChanged();
                                    baseActivity.hideProgress();
                                }

                                @Override
                                public void onFailed(String error) {
                                    UserBasicInfoActivity.this.showError(R.string.error_upload);
                                    baseActivity.hideProgress();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

}
