/*
 * Caches images downloaded from URLs as JPEG files in a hidden .galvevia folder on external
 * storage and shows them in ImageViews. getImage builds a file path from a name, and
 * checkImageExistInStorage tests whether that file decodes. The setImg methods show the cached
 * copy if there is one; otherwise they download the image and save it when asked. setImg downloads
 * in the background, while setImgInAsynch downloads on the calling thread. The Context constructor
 * trims the folder when its size is over the prefStorageLimit preference, measured in megabytes.
 */
package com.galvevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Caches downloaded images as JPEG files directly under the hidden .galvevia folder on external
 * storage.
 */
public class ImageStorage {
    private static String animeDir = "/anime";
    private static String characterDir = "/character";
    private static String authorDir = "/author";
    private static String userDir = "/user";

    public ImageStorage(){

    }

    public ImageStorage(Context ctx){
        // Integer division gives whole megabytes, so 30,000,000 bytes counts as 28 MB.
        long fileSize = getFolderSize(null) / 1024 / 1024;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The limit preference is stored as a string and defaults to "25"; a non-numeric value
        // makes parseInt throw.
        int storageLimit = Integer.parseInt(prefs.getString("prefStorageLimit", "25"));

        // The folder is trimmed only when it is strictly over the limit.
        if(fileSize > storageLimit){
            halfDeleteFolder();
        }
    }

    public static void saveToSdCard(Bitmap bitmap, String filename) {

        File sdcard = Environment.getExternalStorageDirectory();

        File folder = new File(sdcard.getAbsoluteFile(), ".galvevia");//the dot makes this directory hidden to the user
        // mkdirs also returns false when the folder already exists, so this message is logged on
        // every save after the first.
        boolean dirCreated = folder.mkdirs();
        if(!dirCreated) {
            Log.d("ERROR:", "Directory not created");
        }

        File file = new File(folder.getAbsoluteFile(), filename + ".jpg");

        // An existing file is never overwritten, so a failed download (null bitmap) or a failed
        // write leaves no file behind.
        if (bitmap != null && !file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Images are stored as JPEG at quality 60.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
            } catch (Exception e) {
                file.delete();
                e.printStackTrace();
            }
        }
    }

    /**
     * imagename is appended directly after "/.galvevia", so callers pass it with a leading slash.
     * The result is null only if the storage root is missing, and the file it names may not exist.
     */
    public static File getImage(String imagename) {

        File mediaImage = null;
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root);
            if (!myDir.exists()) return null;

            mediaImage = new File(myDir.getPath() + "/.galvevia" + imagename);
        } catch (Exception e) {
            Log.d("ERROR:", "File not found");
            e.printStackTrace();
        }
        return mediaImage;
    }

    /**
     * An image counts as present only if its file decodes to a bitmap, so an unreadable file is
     * treated as missing.
     */
    public static boolean checkImageExistInStorage(String name){
        File file = getImage("/" + name + ".jpg");
        String path = file.getAbsolutePath();

        Bitmap bitMap = null;
        if (path != null) {
            bitMap = BitmapFactory.decodeFile(path);
        }
        return (bitMap != null && !bitMap.equals(""));
    }

    /**
     * A cached file is decoded on the calling thread; otherwise GetImage downloads in the
     * background and saves the image when save is true.
     */
    public void setImg(String imgUrl, ImageView view, String imgName, char folderType, boolean save){
        if(checkImageExistInStorage(imgName)){
            File file = getImage("/" + imgName + ".jpg");
            String path = file.getAbsolutePath();

            Bitmap bitMap = null;
            if (path != null) {
                bitMap = BitmapFactory.decodeFile(path);
                if(view != null) {
                    view.setImageBitmap(bitMap);
                }
            }
        }else{
            new GetImage(imgUrl, view, imgName, save).execute();
        }
    }

    /**
     * The download here runs on the calling thread, so this must not be called on the main thread,
     * where Android rejects network access. A failed download returns without touching the view.
     */
    public void setImgInAsynch(String imgUrl, ImageView view, String imgName, char folderType, boolean save){

        if(checkImageExistInStorage(imgName)){
            Log.d("ERROR:", "saved load" );
            File file = getImage("/" + imgName + ".jpg");
            String path = file.getAbsolutePath();

            Bitmap bitMap = null;
            if (path != null) {
                bitMap = BitmapFactory.decodeFile(path);
                if(view != null) {
                    view.setImageBitmap(bitMap);
                }
            }
        }else{
            Bitmap bitmap;

            try {
                URL url = new URL(imgUrl);
                URLConnection connection = url.openConnection();
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                return;
            }

            // If another caller saved the same name during the download, neither the view nor the
            // file is changed.
            if(!checkImageExistInStorage(imgName)) {
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
                if(save){
                    saveToSdCard(bitmap, imgName);
                }
            }
        }
    }

    /**
     * "male" and "female" pick a default picture and any other value builds an avatar URL from the
     * nick; in each case the image is cached under the nick.
     */
    public void setImgInActivity(String avatar, String nick, ImageView view, char type, Boolean save){
        if(avatar.equals("male")){
            ImageStorage imgStorage = new ImageStorage();
            imgStorage.setImg("http://media-host.example/design/unknown-male.jpg", view, nick, type, save);
        }else if(avatar.equals("female")){
            ImageStorage imgStorage = new ImageStorage();
            imgStorage.setImg("http://media-host.example/design/unknown-female.jpg", view, nick, 'u', save);
        }else{
            ImageStorage imgStorage = new ImageStorage();
            imgStorage.setImg("http://media-host.example/avatar/"+nick+".jpg", view, nick, 'u', save);
        }
    }

    public void deleteImg(String imgName, char folderType){
        if(checkImageExistInStorage(imgName)){
            try {
                File mediaImage = getImage("/" + imgName + ".jpg");
                mediaImage.delete();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a type letter to a subfolder name, returning an empty string for any other letter.
     */
    private String getFolder(char folderType){
        switch (folderType){
            case 'a':
                return animeDir;

            case 'c':
                return characterDir;

            case 't':
                return authorDir;

            case 'u':
                return userDir;

            default:
                return "";
        }
    }

    public static long getFolderSize(File dir) {
        // A null dir means the .galvevia root. listFiles returns null for a missing folder, giving 0.
        // Subfolders are summed recursively.
        if(dir == null) dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), ".galvevia");
        long size = 0;
        File[] fileList = dir.listFiles();
        if(fileList == null) return  size;
        for (File file : fileList) {
            if (file.isFile()) {
                size += file.length();
            }
            else
                size += getFolderSize(file);
        }
        return size;
    }


    /**
     * Deletes every third entry in the folder listing (indices 0, 3, 6, ...), so 9 files leave 6;
     * listing order is not sorted, and a non-empty subfolder will not delete.
     */
    private void halfDeleteFolder(){
        File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), ".galvevia");
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i=i+3)
            {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Downloads in doInBackground; onPostExecute runs on the UI thread, saves when asked and not
     * already cached, then sets the view, even to null when the download failed.
     */
    private class GetImage extends AsyncTask<Object, Object, Object> {
        private String imageName;
        private ImageView view;
        private String imgUrl;
        private Bitmap bitmap;
        private FileOutputStream fos;
        private boolean save;


        private GetImage(String imgUrl, ImageView view, String imageName, boolean save)  {
            this.imgUrl = imgUrl;
            this.view = view;
            this.save = save;
            this.imageName = imageName;

        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                URL url = new URL(imgUrl);
                URLConnection connection = url.openConnection();
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!ImageStorage.checkImageExistInStorage(imageName)){
                if(save) {
                    ImageStorage.saveToSdCard(bitmap, imageName);
                }
            }
            if(view != null) { view.setImageBitmap(bitmap); }
        }
    }
}
