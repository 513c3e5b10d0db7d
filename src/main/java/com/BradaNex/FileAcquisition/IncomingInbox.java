/*
 * Scans an incoming folder under external storage, matches each file by exact name against an
 * accept list, and copies each match under the external or internal data root. trigger drives the
 * work. It rebuilds the list only when the folder holds files, then hands each file to process.
 * process copies the file, checks the result through verifyCopy, and plays one sound for a
 * successful pickup or another for no match. Every player frees itself through one shared
 * completion listener.
 */
package com.BradaNex.FileAcquisition;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.BradaNex.FileUtilites.FileUtils;
import com.BradaNex.Radar.Full.R;

import java.io.File;
import java.util.ArrayList;

// Copies accepted files dropped into the incoming folder to their destinations;
// every file in the inbox is deleted afterwards, accepted or not.

public class IncomingInbox {

    /**
     * Compared against FileAccept.int_ext. INT selects the internal data root; any other value,
     * EXT included, selects the external one.
     */
    private static final char INT = 'I';
    private static final char EXT = 'E';
    /**
     * Shared by every player created here, so each player releases its native resources once
     * playback ends.
     */
    private static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            };
    private Activity act;

    private String externalFilePath;
    private String internalFilePath;
    private String inboxPath;

    ArrayList<FileAccept> filelist = new ArrayList<FileAccept>();

    public IncomingInbox(Activity act){
        this.act = act;
        // Ends with a slash, so entry subpaths such as "tmp/" append directly and the inbox path
        // becomes .../PYKL3Radar/incoming/.
        externalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PYKL3Radar/";
        internalFilePath = Environment.getDataDirectory().getAbsolutePath();
        inboxPath = externalFilePath+"incoming/";
    }

    public void trigger() {
        File inbox = new File(inboxPath);
        if (inbox.isDirectory()) {
            File[] listing = inbox.listFiles();
            // An empty inbox skips building the list, and the loop below then runs zero times.
            if (listing.length > 0){
                // build the accept list
                loadfilelist();
            }
            // this checks each all new files and copies to destination
            for (int i=0;i<listing.length;i++) {
                Log.d("Inbox", "Found "+listing[i].getName());
                // process only if it is in the accept list
                process(listing[i]);
                // Runs after process returns, so any copy has already finished. The source is
                // removed even if FileUtils.copy logged a failure, because copy does not report
                // one.
                listing[i].delete();
            }
        }
    }

    private void loadfilelist(){
        // accept list is hardcoded
        filelist.clear();
        // Example: nav.txt arriving in the inbox has flag EXT, so it goes to externalFilePath +
        // "tmp/" + "nav.txt", which is .../PYKL3Radar/tmp/nav.txt.
        FileAccept fa = new FileAccept("nav.txt",EXT,"tmp/");
        filelist.add(fa);
    }

    private void process(File file){
        boolean found = false;
        for (int i=0;i<filelist.size();i++){
            FileAccept fa = filelist.get(i);
            // The name comparison is exact and case-sensitive. The loop continues after a hit, so
            // duplicate entries with the same name would each perform a copy.
            if (fa.filename.equals(file.getName())){
                // match found, copy file
                String srcpath = inboxPath+fa.getFilename();
                String destPath = externalFilePath + fa.getDestpath() + fa.getFilename();
                if (fa.getInt_ext()==INT){
                    // its an internal file
                    destPath = internalFilePath + fa.getDestpath() + fa.getFilename();
                }
                FileUtils.copy(srcpath,destPath);
                Log.d("Inbox","Copying "+srcpath+" >> "+destPath);
                verifyCopy(destPath);
                found = true;
            }
        }
        // Only an unmatched file plays the ignore sound. A matched file's sound comes from
        // verifyCopy, and only if the destination exists.
        if (!found){
            MediaPlayer sound = MediaPlayer.create(act, R.raw.ignore);
            sound.setOnCompletionListener(RELEASE_ON_COMPLETION);
            sound.start();
        }
    }

    private void verifyCopy(String destPath){
        File file = new File(destPath);
        // Existence is the only check, so a zero-length destination still logs as verified and
        // plays the pickup sound.
        if (file.exists()){
            Log.d("Inbox","Verified File "+file.getName() +" Size: "+ file.length());
            MediaPlayer sound = MediaPlayer.create(act, R.raw.pickup);
            sound.setOnCompletionListener(RELEASE_ON_COMPLETION);
            sound.start();
        }
    }

}
