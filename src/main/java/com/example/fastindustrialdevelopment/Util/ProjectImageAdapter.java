/*
 * A list adapter that shows each project name with two thumbnails. The thumbnails are loaded from
 * files under the external "Grafcet Studio/image/screenshot/ProjectProfit/" folder, named after
 * the project plus "IOPart.jpg" or "RunPart.jpg". These are the paths
 * ScreenshotSaver.saveIoPartScreenshot and saveRunPartScreenshot write, so the name used when
 * saving must equal the list entry exactly. Row views are recycled, and their child views are
 * cached in a ViewHolder stored in each row's tag.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.grafcetstudio.R;

import java.io.File;
import java.util.List;

public class ProjectImageAdapter extends BaseAdapter {


    Context context;
    List<String> items;

    public ProjectImageAdapter(Context context, List<String> items) {


        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first match, so duplicate names share an id. For example,
        // ["A","B","A"] gives ids 0, 1 and 0.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A row is inflated only when no recycled view is offered. Recycled rows reuse the holder
        // saved in their tag.
        if (view == null) {

            // With a null parent, the root's layout parameters from the XML are not applied.
            view = inflater.inflate(R.layout.list_item_browser, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = view.findViewById(R.id.name);
            viewHolder.ioPartImage = view.findViewById(R.id.imageView);
            viewHolder.runPartImage = view.findViewById(R.id.imageView2);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // For a project "Tank", the images are read from "TankIOPart.jpg" and "TankRunPart.jpg" in
        // that folder.
        String projectName = (String) getItem(position);
        viewHolder.nameView.setText(projectName);


        // The app icon fallback is used only when building a path or setting a URI throws, not
        // merely because a file is absent.
        try{
        String imageFullPath = Environment.getExternalStorageDirectory().
                getAbsolutePath() +
                "/Grafcet Studio/image/screenshot/ProjectProfit/" +
                projectName + "IOPart" + ".jpg";
        File file = new File(imageFullPath);
        viewHolder.ioPartImage.setImageURI(Uri.fromFile(file));

            String imageRunPath = Environment.getExternalStorageDirectory().
                    getAbsolutePath() +
                    "/Grafcet Studio/image/screenshot/ProjectProfit/" +
                    projectName + "RunPart" + ".jpg";
            File fileRun = new File(imageRunPath);
            viewHolder.runPartImage.setImageURI(Uri.fromFile(fileRun));
        }
        catch (Exception e){
            viewHolder.ioPartImage.setImageResource(R.drawable.app_icon);
            viewHolder.runPartImage.setImageResource(R.drawable.app_icon);
        }



        return view;
    }

    private class ViewHolder {
        ImageView ioPartImage;
        ImageView runPartImage;
        TextView nameView;
    }
}
