/*
 * Download manager screen: shows external storage use in a bar and a text line, and switches with
 * a radio group between a downloading fragment and a completed-downloads fragment. onCreate
 * creates both fragments, or takes back restored ones, under fixed tags in one container and
 * starts on the completed list. The radio listener then hides one fragment and shows the other,
 * and getDownloadComplete hands out the completed fragment.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obroria.health.R;
import com.obroria.health.download.fragment.DownloadCompleteFragment;
import com.obroria.health.download.fragment.DownloadingFragment;

import java.io.File;
import java.text.DecimalFormat;

//下载管理的Activity
public class DownloadActivity extends BaseActivity {
    private FragmentManager fm;
    private DownloadingFragment downloadingFragment;
    private DownloadCompleteFragment downloadCompleteFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initMemoryCapacity();
        fm = getSupportFragmentManager();
        // A recreated screen (after rotation) takes back the fragments the manager restored.
        downloadingFragment = (DownloadingFragment) fm.findFragmentByTag("downloading");
        downloadCompleteFragment = (DownloadCompleteFragment) fm.findFragmentByTag("downloadComplete");
        // Only a fresh start creates and adds the fragments; otherwise the instances found by tag
        // above are kept, so no second copy of either is added.
        if (savedInstanceState == null) {
            downloadingFragment = new DownloadingFragment();
            downloadCompleteFragment = new DownloadCompleteFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.views, downloadingFragment, "downloading");
            ft.add(R.id.views, downloadCompleteFragment, "downloadComplete");
            // Both fragments share R.id.views, so one is hidden to keep them from overlapping; the
            // completed list shows first.
            ft.hide(downloadingFragment);
            ft.show(downloadCompleteFragment);
            ft.commit();
        }
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction ft = fm.beginTransaction();
                switch (checkedId) {
                    case R.id.downloading:

                        // Adds the downloading fragment only if the manager lacks it, since adding
                        // a fragment that is already added throws.
                        if (fm.findFragmentByTag("downloading") == null) {
                            ft.add(R.id.views, downloadingFragment, "downloading");
                        }
                        ft.hide(downloadCompleteFragment);
                        ft.show(downloadingFragment);
                        break;
                    // Any checked id other than the downloading button shows the completed list.
                    default:
                        ft.hide(downloadingFragment);
                        ft.show(downloadCompleteFragment);
                        break;
                }
                ft.commit();
            }
        });

    }

    //初始化内存容量进度条
    private void initMemoryCapacity() {
        TextView txtMemory = (TextView) findViewById(R.id.txt_memory);
        ProgressBar barMemory = (ProgressBar) findViewById(R.id.bar_memory);

        //判断是否装载有SD卡
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Reached only when external storage is mounted; otherwise the bar and text keep their
            // layout values. The pattern prints one decimal place.
            DecimalFormat df = new DecimalFormat("0.0");
            //获取SD卡的根目录
            File file = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(file.getPath());
            //获取每个文件块的字节数
            int blockSize = statFs.getBlockSize();
            //获取文件系统总块数
            int totalBlocks = statFs.getBlockCount();
            //获取可用内存块数
            int availableBlocks = statFs.getAvailableBlocks();
            //总大小=每个块的字节数*总块数/1024/1024/1024GB
            double totalMemory = (blockSize / (float) 1024 * totalBlocks / 1024) / 1024;
            //可用空间=每个块的字节数*可用内存块数/1024/1024/1024GB
            double availableMemory = (blockSize / (float) 1024 * availableBlocks / 1024) / 1024;
            // The bar counts tenths of a GB to keep one decimal: 4096-byte blocks times 1,000,000
            // blocks give 4.0 × 1,000,000 / 1024 / 1024 ≈ 3.81 GB, so the maximum is 38.
            barMemory.setMax((int) (totalMemory * 10));
            // Progress is used space (total minus available) in the same tenths, truncated by the
            // int cast.
            barMemory.setProgress((int) ((totalMemory - availableMemory) * 10));
            txtMemory.setText("总大小：" + df.format(totalMemory) + "GB可用空间：" + df.format(availableMemory) + "GB");
        }

    }

    //返回下载已完成的Fragment
    public DownloadCompleteFragment getDownloadComplete() {
        // The instance created or restored in onCreate; null before onCreate has run.
        return downloadCompleteFragment;
    }
}
