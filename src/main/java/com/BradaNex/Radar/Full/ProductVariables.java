/*
 * Holds the mutable download and display state for one radar product loop: site, product code,
 * epochs, the current file name and 23 earlier file names, and flags for directory parsing, loop
 * loading and activity. Callers drive it through setters, getters and a few public fields. Nothing
 * here moves one file name into another, so shifting the history is up to the caller. The
 * constructor and Reset write the same placeholder values to most fields but differ for site and
 * the active flag. No method is synchronized, so threads that share an instance must coordinate
 * among themselves.
 */
package com.BradaNex.Radar.Full;

import android.util.Log;

public class ProductVariables {
    private static final String LOG_TAG = ProductVariables.class.getSimpleName();

    private boolean directoryListingParsed;
    /**
     * Only ShowFileNames reads this. It starts false, and Reset does not change it.
     */
    private boolean verbose=false;
    /**
     * Set to 9999 by the constructor and by Reset, and changed otherwise only through
     * setCurrentFileNumber.
     */
    private int filenumber;
    private int productCode;
    /**
     * Public and assigned by neither the constructor nor Reset, so it starts at 0 and keeps its
     * count across a Reset.
     */
    public int directoryRetryCounter;
    private long productEpoch;
    private long nextDownloadEpoch;
    /**
     * True after construction but false after Reset, so a reset product stays inactive until
     * setActive(true) is called.
     */
    private boolean Active;
    public boolean loopFramesLoaded;
    private int radarType;

    private String currentFileName;
    /**
     * Public, and starts as "XXXX" like the current file name. It is kept apart from
     * currentFileName, and neither setter updates the other.
     */
    public String latestLoadedfile;

    /**
     * Each of the 23 history slots is an independent field with its own getter and setter. All
     * start as an empty string and hold null only if a caller passes null to a setter.
     */
    private String prevfile1;
    private String prevfile2;
    private String prevfile3;
    private String prevfile4;
    private String prevfile5;
    private String prevfile6;
    private String prevfile7;
    private String prevfile8;
    private String prevfile9;
    private String prevfile10;
    private String prevfile11;
    private String prevfile12;
    private String prevfile13;
    private String prevfile14;
    private String prevfile15;
    private String prevfile16;
    private String prevfile17;
    private String prevfile18;
    private String prevfile19;
    private String prevfile20;
    private String prevfile21;
    private String prevfile22;
    private String prevfile23;

    /**
     * Public and untouched by the constructor and Reset, so it stays 0 until a caller assigns it.
     */
    public short vcp;

    /**
     * Fixed to "tmp/" by the constructor. There is no setter, and Reset keeps it.
     */
    private String localFolder;
    /**
     * Null until setSite is called, but "XXXX" after Reset, so a null check alone cannot tell a
     * reset product from one that has a site.
     */
    private String site;


    /**
     * Constructor, sets the initial state of the product
     */
    public ProductVariables() {
        this.filenumber = 9999;
        currentFileName="XXXX";
        directoryListingParsed=false;
        productEpoch=0;
        nextDownloadEpoch=0;
        Active = true;
        prevfile1="";
        prevfile2="";
        prevfile3="";
        prevfile4="";
        prevfile5="";
        prevfile6="";
        prevfile7="";
        prevfile8="";
        prevfile9="";
        prevfile10="";
        prevfile11="";
        prevfile12="";
        prevfile13="";
        prevfile14="";
        prevfile15="";
        prevfile16="";
        prevfile17="";
        prevfile18="";
        prevfile19="";
        prevfile20="";
        prevfile21="";
        prevfile22="";
        prevfile23="";
        latestLoadedfile = "XXXX";
        loopFramesLoaded=false;
        localFolder = "tmp/";
        site = null;
    }

    public void setVerbose(boolean bool ){
        verbose =bool;
    }


    /**
     * Sets the radar site for this product loop
     *
     * @param site - String containing the radar ID
     */
    public void setSite(String site) {
        this.site = site;
    }

    /**
     * Gets the radar ID for this product instance
     *
     * @return String containing the radar ID
     */
    public String getSite() {
        return this.site;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public void setLoopLoaded(boolean isLoaded)
    {
        loopFramesLoaded=isLoaded;
    }

    public boolean getLoopLoaded()
    {
        return loopFramesLoaded;
    }

    public void setProductCode(int ProdCode) {
        productCode = ProdCode;
    }

    public int getProductCode() {
        return productCode;
    }

    /**
     * Returns per-loop state to its placeholders so the same instance can be reused. productCode,
     * radarType, vcp, directoryRetryCounter, localFolder and verbose keep their values.
     */
    public void Reset() {
        filenumber = 9999;
        currentFileName="XXXX";
        directoryListingParsed=false;
        productEpoch=0;
        nextDownloadEpoch=0;
        prevfile1="";
        prevfile2="";
        prevfile3="";
        prevfile4="";
        prevfile5="";
        prevfile6="";
        prevfile7="";
        prevfile8="";
        prevfile9="";
        prevfile10="";
        prevfile11="";
        prevfile12="";
        prevfile13="";
        prevfile14="";
        prevfile15="";
        prevfile16="";
        prevfile17="";
        prevfile18="";
        prevfile19="";
        prevfile20="";
        prevfile21="";
        prevfile22="";
        prevfile23="";
        latestLoadedfile="XXXX";
        loopFramesLoaded=false;
        site = "XXXX";
        Active = false;
    }

    public void setActive(boolean isActive) {
        Active = isActive;
    }

    public boolean getActive() {
        return Active;
    }

    public void setDirectoryListingParsed(boolean dirParsed){
        this.directoryListingParsed=dirParsed;
    }
    public boolean getDirectoryListingParsed(){
        return directoryListingParsed;
    }

    /**
     * Sets the product epoch
     * @param epoch - Long containing that time
     */
    public void setProdEpoch(long epoch) {
        this.productEpoch = epoch;
    }

    public long getProdEpoch() {
        return productEpoch;
    }

    /**
     * Sets the time to start downloading this product
     * @param epoch - Long containing the time
     */
    public void setNextDownloadEpoch(long epoch) {
        this.nextDownloadEpoch = epoch;
    }

    public long getNextDownloadEpoch() {
        return this.nextDownloadEpoch;
    }

    /**
     * Sets the file ID
     * @param digit - Integer containing that number
     */
    public void setCurrentFileNumber(int digit) {
        // Stored as given. No wrapping is applied here, even to negative numbers.
        this.filenumber = digit;
    }

    public int getCurrentFileNumber() {
        return filenumber;
    }

    public String getCurrentFile() {
        return currentFileName;
    }

    public String getPrevFile1() {
        return prevfile1;
    }

    public String getPrevFile2() {
        return prevfile2;
    }

    public String getPrevFile3() {
        return prevfile3;
    }

    public String getPrevFile4() {
        return prevfile4;
    }

    public String getPrevFile5() {
        return prevfile5;
    }

    public String getPrevFile6() {
        return prevfile6;
    }

    public String getPrevFile7() {
        return prevfile7;
    }

    public String getPrevFile8() {
        return prevfile8;
    }

    public String getPrevFile9() {
        return prevfile9;
    }

    public String getPrevFile10() {
        return prevfile10;
    }

    public String getPrevFile11() {
        return prevfile11;
    }

    public String getPrevFile12() {
        return prevfile12;
    }

    public String getPrevFile13() {
        return prevfile13;
    }

    public String getPrevFile14() {
        return prevfile14;
    }

    public String getPrevFile15() {
        return prevfile15;
    }

    public String getPrevFile16() {
        return prevfile16;
    }

    public String getPrevFile17() {
        return prevfile17;
    }

    public String getPrevFile18() {
        return prevfile18;
    }

    public String getPrevFile19() {
        return prevfile19;
    }

    public String getPrevFile20() {
        return prevfile20;
    }

    public String getPrevFile21() {
        return prevfile21;
    }

    public String getPrevFile22() {
        return prevfile22;
    }

    public String getPrevFile23() {
        return prevfile23;
    }

    public void setCurrentfile(String currentFileName) {
        // Replaces only the current name; the history slots and latestLoadedfile stay as they are.
        this.currentFileName=currentFileName;
    }

    public void setPrevFile1(String prevfile1) {
        this.prevfile1=prevfile1;
    }

    public void setPrevFile2(String prevfile2) {
        this.prevfile2=prevfile2;
    }

    public void setPrevFile3(String prevfile3) {
        this.prevfile3=prevfile3;
    }

    public void setPrevFile4(String prevfile4) {
        this.prevfile4=prevfile4;
    }

    public void setPrevFile5(String prevfile5) {
        this.prevfile5=prevfile5;
    }

    public void setPrevFile6(String prevfile6) {
        this.prevfile6=prevfile6;
    }

    public void setPrevFile7(String prevfile7) {
        this.prevfile7=prevfile7;
    }

    public void setPrevFile8(String prevfile8) {
        this.prevfile8=prevfile8;
    }

    public void setPrevFile9(String prevfile9) {
        this.prevfile9=prevfile9;
    }

    public void setPrevFile10(String prevfile10) {
        this.prevfile10=prevfile10;
    }

    public void setPrevFile11(String prevfile11) {
        this.prevfile11=prevfile11;
    }

    public void setPrevFile12(String prevfile12) {
        this.prevfile12=prevfile12;
    }

    public void setPrevFile13(String prevfile13) {
        this.prevfile13=prevfile13;
    }

    public void setPrevFile14(String prevfile14) {
        this.prevfile14=prevfile14;
    }

    public void setPrevFile15(String prevfile15) {
        this.prevfile15=prevfile15;
    }

    public void setPrevFile16(String prevfile16) {
        this.prevfile16=prevfile16;
    }

    public void setPrevFile17(String prevfile17) {
        this.prevfile17=prevfile17;
    }

    public void setPrevFile18(String prevfile18) {
        this.prevfile18=prevfile18;
    }

    public void setPrevFile19(String prevfile19) {
        this.prevfile19=prevfile19;
    }

    public void setPrevFile20(String prevfile20) {
        this.prevfile20=prevfile20;
    }

    public void setPrevFile21(String prevfile21) {
        this.prevfile21=prevfile21;
    }

    public void setPrevFile22(String prevfile22) {
        this.prevfile22=prevfile22;
    }

    public void setPrevFile23(String prevfile23) {
        this.prevfile23=prevfile23;
    }



    /**
     * Adds 251 once to a negative number and leaves zero or positive numbers as they are. For
     * example -1 becomes 250 and 5 stays 5, but -300 only reaches -49, so any input below -251
     * stays negative.
     */
    private int WrapAccordingly(int filenumber){
        if (filenumber < 0 ){
            return  filenumber + 251;
        }
        return filenumber;
    }

    /**
     * Logs the current name and history slots 1, 3, 4 and 5, each with the product code, and only
     * when verbose is true; otherwise it does nothing.
     */
    public void ShowFileNames(){
        if (verbose) Log.d(LOG_TAG,"PREV C-"+currentFileName+"  "+this.getProductCode());
        if (verbose) Log.d(LOG_TAG,"PREV 1-"+prevfile1+"  "+this.getProductCode());
        if (verbose) Log.d(LOG_TAG,"PREV 3-"+prevfile3+"  "+this.getProductCode());
        if (verbose) Log.d(LOG_TAG,"PREV 4-"+prevfile4+"  "+this.getProductCode());
        if (verbose) Log.d(LOG_TAG,"PREV 5-"+prevfile5+"  "+this.getProductCode());

    }

    public void setSiteType(int radartype) {
        // Stored as given with no range check. It starts at 0, and Reset does not change it.
        radarType=radartype;
    }

    public int getSiteType() {
        return radarType;
    }

}
