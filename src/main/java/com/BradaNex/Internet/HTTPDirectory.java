/*
 * Fetches a remote directory listing into a randomly named temporary file, then scans it line by
 * line for entries that contain "sn.". From each such line it takes a name made of sn. plus four
 * digits and a UTC day-month-year hour:minute stamp. Lines whose stamp cannot be found or parsed
 * are skipped. The remaining entries go into the public parallel arrays files and timestamps, with
 * numberOfFiles as their length. GetHttpDirectoryListing returns that count, or 0 on any failure.
 */
package com.BradaNex.Internet;

import android.content.Context;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Retrieves an HTTP directory listing and extracts the sn.xxxx files and their timestamps.
 * The listing is saved to a temporary file under the tmp/ path.
 */
public class HTTPDirectory {

	/**
	 * Parallel to timestamps, so files[i] was listed with timestamps[i]; both stay null until a
	 * listing is read successfully.
	 */
	public String[] files;
	public long[] timestamps;
	public int numberOfFiles=0;
	private Context mContext;

	private static final String LOG_TAG = HTTPDirectory.class.getSimpleName();

	private static final boolean verbose = false;


	public HTTPDirectory(Context ctxt) {
		mContext = ctxt;
	}

	/**
	 * site and path are joined as given to form the URL, and earlier results are replaced only
	 * after the listing file has been read without error.
	 */
	public int GetHttpDirectoryListing(String site, String path) throws IOException {

        Logger log = new Logger(HTTPDirectory.class.getSimpleName());
        String random = null;

        // A 16-letter random name keeps each temporary listing file separate; if generating it
        // fails, 0 is returned.
        try {
            random = RandomStringGenerator.generateRandomString(16, RandomStringGenerator.Mode.ALPHA);
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

		FileReader fileReader;
		BufferedReader bufferedReader;
		
		String inputLine;

            /*
             * This is the URL or remote resource we will retrieve and save
             */
            String LOCATION = site + path ;

            ArrayList<HTTPFile> fileList = new ArrayList<HTTPFile>();
            Log.v(LOG_TAG, "HTTPDIRECTORY GET " + LOCATION);

            PYKFile file = new PYKFile();

            // Success is judged not by this call but by whether the temporary file exists
            // afterwards.
            file.getFile(mContext, LOCATION, Constants.appPath + "tmp/" + random);

			/*
			 * Check if we were able to do the copy...
			 */
            File wxfile = new File(Constants.appPath + "tmp/" + random);

            if (wxfile.exists() == false) {
				log.writeLog("Unable to find HTTP dir.list Equivalent "+LOCATION+" "+Constants.appPath + "tmp/"+random);
                return 0;
            }

            String filename;  // filename to check.

            try {
                fileReader = new FileReader(Constants.appPath
                        + "tmp/" + random);
                bufferedReader = new BufferedReader(fileReader);

                while ((inputLine = bufferedReader.readLine()) != null) {
                    try {
                        // Only lines that mention "sn." can describe wanted files, so all other
                        // listing lines are ignored.
                        if (inputLine.contains("sn.")) {
                            HTTPFile packet1 = new HTTPFile();

                            // A line that contains "sn." but no sn. with four digits still yields
                            // the fallback name sn.last.
                            filename = extractNWSFilename(inputLine);
                            packet1.path = filename;
                            packet1.timestamp = extractNWSFileDate(inputLine);
                            if (packet1 == null) {
                                continue;
                            }
                            // A zero timestamp means no date was matched or parsed, so the entry
                            // is dropped.
                            if ((packet1.timestamp == 0l)
                                    || (packet1.path == null)) {
                                continue;
                            }
                            fileList.add(packet1);
                        }
                    } catch (Exception e) {
                        // A failure on one line is logged, and only that line is lost.
                        log.writeException(e);
                    }
                }
                bufferedReader.close();

                if (fileList == null)
                    return 0;

            } catch (Exception e1) {
                // A read failure returns 0 and leaves the previous arrays and count untouched.
                log.writeException(e1);
                return 0;
            }

            /*
             * Now, create a string array to store the list of filenames and another array
			 * for their timestamps.
			 */
            numberOfFiles = fileList.size();
            files = new String[numberOfFiles];
            timestamps = new long[numberOfFiles];

            HTTPFile item;

		/*
		 * Convert the ArrayList over to a string array
		 */

            for (int i = 0; i < fileList.size(); i++) {
                item = fileList.get(i);

                long time = item.getTimestamp();
                files[i] = item.getName();
                timestamps[i] = time;
            }


		return numberOfFiles;

	}


    private static long extractNWSFileDate(String data) {
        long epochtime=0l;

        // The greedy .* lets other text sit between the date and the time, and it stretches the
        // match to the last hh:mm on the line.
        Pattern pattern = Pattern.compile("\\d{2}-\\D{3}-\\d{4}\\s.*\\d{2}:\\d{2}");  // Match the date/time stamp on the line
        Matcher matcher = pattern.matcher( data);
            if (matcher.find()) {
                try {
                    matcher.group(0);


                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The matched text is parsed as UTC, giving epoch milliseconds; a parse
                    // failure returns 0, which the caller treats as a line to skip.
                    Date d = sdf.parse(matcher.group(0));
                    epochtime = d.getTime();
                } catch (Exception e) {
                    Logger log = new Logger(HTTPDirectory.class.getSimpleName());
                    e.printStackTrace();
                    log.writeException(e);
                    epochtime = 0l;
                }
            }
            return epochtime;
    }

    private static String extractNWSFilename(String data) {
        String r = "sn.last";


        try {

            // Matches "sn." followed by exactly four digits, for example sn.0123 inside a longer
            // href.
            Pattern pattern = Pattern.compile("[s][n]\\.\\d{4}");
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                r = matcher.group(0);
            }
        }catch (Exception e) {
            e.printStackTrace();
            Logger log = new Logger(HTTPDirectory.class.getSimpleName());
            log.writeException(e);
            r = "sn.last";
        }
            return r;

        }
    }
