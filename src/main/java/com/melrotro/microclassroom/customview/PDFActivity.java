/*
 * Takes a locally stored encoded PDF passed as the launching intent's data URI, rebuilds a plain
 * PDF from it and hands the result to another app through a chooser. onCreate splits the URI path
 * into directory and file name and sets the output to temp2/<name> under that directory.
 * openDecodedPdf then creates or empties temp2, copies the source through the byte-stripping loop
 * and launches the viewer. The output is exposed through a FileProvider whose authority is the
 * package name plus ".provider".
 */
package com.melrotro.microclassroom.customview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.melrotro.microclassroom.activity.R;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PDFActivity extends Activity{

	private static String urlpath="http://pdf-host.example//Uploads//files//20180206143330_5a794c3ae7ea0.pdf";
	private PDFView mPDFview;
	private String pdfName,resName;
	private String nameExt;
	private String fileName;
	private String filepath;
    private File outfile;
    private ProgressDialog dialog;
    private String pdfNameAll = "a.pdf";
    private String outfilepath;
    private String mFileName;
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_pdf);
	    mPDFview = (PDFView)findViewById(R.id.pdfView);
	    Intent intent = getIntent();
	    Uri uri = intent.getData();
	    // The intent must carry a data URI; without one, getPath is called on null.
	    String path = uri.getPath();
	    int slashIndex = path.lastIndexOf("/");
        // For /sdcard/res/a.dat this gives filepath /sdcard/res/ and fileName a.dat, so the output
        // is /sdcard/res/temp2/a.dat; the doubled slash is collapsed by File.
        filepath = path.substring(0, slashIndex+1);
        fileName = path.substring(slashIndex+1, path.length());
        nameExt = fileName;
        outfile = new File(filepath+"/temp2/"+nameExt);
        openDecodedPdf(savedInstanceState);

	  }
	  
	    /**
	     * Strips only the last extension: report.v2.pdf gives report.v2, a name without a dot
	     * comes back whole, and null or empty gives an empty string.
	     */
	    public String getBaseName(String fileName){
	        String temp="";
	        if(fileName==null||fileName.length()==0){
	            return temp;
	        }
	        temp = fileName;
	        int dot = fileName.lastIndexOf(".");
	        if((dot >-1) && (dot < (fileName.length()))){
	            temp = fileName.substring(0, dot);}
	              return temp;
	       }
	    /**
	     * Clears earlier output so temp2 holds only the file about to be written.
	     */
	    protected void deleteTempFiles(File fileData){
	    	 File[] files = fileData.listFiles();
	         for(File file:files){
	        	 file.delete();
	         }
	    }

    private void openDecodedPdf(Bundle savedInstanceState) {
        Intent i = getIntent();
        // Only ACTION_VIEW launches do any work; other actions leave just the layout on screen.
        if (Intent.ACTION_VIEW.equals(i.getAction())) {
            Uri uri = i.getData();
            String basePath = "";
            resName = i.getStringExtra("resName");
            // The source is read from the decoded URI path, falling back to the whole URI string.
            basePath = Uri.decode(uri.getEncodedPath());
            if (null == basePath) {
                basePath = uri.toString();
            }
            File fileData = new File(filepath+"/temp2/");
            if(!fileData.exists()){
            	   fileData.mkdirs();
            	 }else{
            		 deleteTempFiles(fileData);
            	 }
            try {
            final FileInputStream inputStream = new FileInputStream(basePath);
            final FileOutputStream outputStream = new FileOutputStream(outfile);

            byte[] tmpBuffer = new byte[1024];
            byte[] header = new byte[3];
            // skip the 3-byte header; full 1024-byte blocks keep only their first 1020 bytes
            inputStream.read(header, 0, 3);
            int ch;
           while((ch=inputStream.read(tmpBuffer))!=-1){
               // For a 2051-byte source, the 3-byte header is read first, then two full blocks
               // each write 1020 bytes, so 2040 bytes come out; a shorter final read is written
               // whole.
               if(ch==1024){
                   outputStream.write(tmpBuffer,0,1020);
                 }else{
                   outputStream.write(tmpBuffer,0,ch);

                 }

           }

            
        inputStream.close();
        outputStream.close();
	        // Failures launching the viewer are shown as a toast, while copy failures only reach
	        // the log through the outer catch.
	        try {
	        	Intent intent = getPdfFileIntent(outfile);
	        	startActivity(intent);
	        } catch (Exception e) {
				ToastUtil.show(PDFActivity.this, e.toString());
	        }
            } catch (Exception e) {
            	LogUtil.i("ss", e.toString());
            }
        }
	}
    
    /**
     * Returns null when the output file is missing, which the caller's try block then has to
     * absorb.
     */
    private  Intent getPdfFileIntent(File outFile){
	    Intent intent = null;
	    if (outFile.exists()) {
	        intent = new Intent("android.intent.action.VIEW");
	        intent.addCategory("android.intent.category.DEFAULT");
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // The authority must match a provider declared as package name plus ".provider", or
	        // getUriForFile throws IllegalArgumentException.
	        Uri uri = FileProvider.getUriForFile(PDFActivity.this, getApplicationContext().getPackageName()+".provider", outFile);
            intent.setDataAndType(uri, "application/pdf");
	        intent = Intent.createChooser(intent, "Open File");
    }
 return intent;
    
}
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	  }
	 
      

}
