/*
 * Shows one homework entry passed in the launching Intent: subject, date, HTML-formatted details,
 * up to three pictures and up to three attached files. Each picture or file URL is stored as the
 * content description of its view, and the two click listeners read it back from there. A picture
 * click opens the Picture screen, and a file click queues a download through the system
 * DownloadManager. onCreate fills every view and fetches the DownloadManager last; the listeners
 * use it only later, when the user taps a view.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zalmelix.thelahorelyceum.classes.Homework;

public class StudentHomeworkDetail extends AppCompatActivity
{
    /**
     * Set at the end of onCreate and used by downloadFile to queue each requested file.
     */
    protected DownloadManager dManager;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.student_homework_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen depends on this extra; each sPictureN and sFileN field is dereferenced below,
        // so an empty slot must be an empty string rather than null.
        Homework objHomework = (Homework)this.getIntent().getSerializableExtra("Homework");

        TextView tvSubject = findViewById(R.id.tvSubject);
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvDetails = findViewById(R.id.tvDetails);

        LinearLayout llOnePicture = findViewById(R.id.llOnePicture);
        LinearLayout llTwoPicture = findViewById(R.id.llTwoPicture);
        LinearLayout llThreePicture = findViewById(R.id.llThreePicture);
        ImageView ivOnePicture = findViewById(R.id.ivOnePicture);
        ImageView ivTwoPicture = findViewById(R.id.ivTwoPicture);
        ImageView ivThreePicture = findViewById(R.id.ivThreePicture);

        LinearLayout llFiles = findViewById(R.id.llFiles);
        LinearLayout llFile1 = findViewById(R.id.llFile1);
        LinearLayout llFile2 = findViewById(R.id.llFile2);
        LinearLayout llFile3 = findViewById(R.id.llFile3);
        ImageView ivFile1 = findViewById(R.id.ivFile1);
        ImageView ivFile2 = findViewById(R.id.ivFile2);
        ImageView ivFile3 = findViewById(R.id.ivFile3);
        TextView tvFile1 = findViewById(R.id.tvFile1);
        TextView tvFile2 = findViewById(R.id.tvFile2);
        TextView tvFile3 = findViewById(R.id.tvFile3);

        tvSubject.setText(objHomework.sSubject);
        // Details arrive as HTML markup and are rendered as styled text rather than shown as raw
        // tags.
        tvDetails.setText(Html.fromHtml(objHomework.sDetails));
        tvDate.setText(objHomework.sDate);

        // Picture rows appear only for non-empty URLs. When all three are empty, every picture row
        // keeps its layout visibility.
        if(!objHomework.sPicture1.equalsIgnoreCase("") || !objHomework.sPicture2.equalsIgnoreCase("") || !objHomework.sPicture3.equalsIgnoreCase(""))
        {
            if(!objHomework.sPicture1.equalsIgnoreCase(""))
            {
                llOnePicture.setVisibility(View.VISIBLE);
                // The content description carries the image URL so the shared showPicture listener
                // can tell which picture was tapped.
                ivOnePicture.setContentDescription(objHomework.sPicture1);

                // Glide first shows a thumbnail at 0.4 of full size and the placeholder, then
                // cross-fades to the full image once it loads.
                GlideApp.with(this)
                    .load(objHomework.sPicture1)
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivOnePicture);

                ivOnePicture.setOnClickListener(showPicture);
            }

            if(!objHomework.sPicture2.equalsIgnoreCase(""))
            {
                llTwoPicture.setVisibility(View.VISIBLE);
                ivTwoPicture.setContentDescription(objHomework.sPicture2);

                GlideApp.with(this)
                    .load(objHomework.sPicture2)
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivTwoPicture);

                ivTwoPicture.setOnClickListener(showPicture);
            }

            if(!objHomework.sPicture3.equalsIgnoreCase(""))
            {
                llThreePicture.setVisibility(View.VISIBLE);
                ivThreePicture.setContentDescription(objHomework.sPicture3);

                GlideApp.with(this)
                    .load(objHomework.sPicture3)
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivThreePicture);

                ivThreePicture.setOnClickListener(showPicture);
            }
        }

        // The file section as a whole is made visible if at least one file URL is set. Each file
        // row is then shown only for its own non-empty URL.
        if(!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase(""))
        {
            llFiles.setVisibility(View.VISIBLE);

            // Descriptions are set for all three slots, including empty ones. Only rows with a URL
            // get a click listener, so an empty description is never read.
            ivFile1.setContentDescription(objHomework.sFile1);
            ivFile2.setContentDescription(objHomework.sFile2);
            ivFile3.setContentDescription(objHomework.sFile3);

            tvFile1.setContentDescription(objHomework.sFile1);
            tvFile2.setContentDescription(objHomework.sFile2);
            tvFile3.setContentDescription(objHomework.sFile3);

            if(!objHomework.sFile1.equalsIgnoreCase(""))
            {
                llFile1.setVisibility(View.VISIBLE);

                // Takes the text after the last slash, then strips the final dot-suffix. For
                // example, "docs/Essay.final.pdf" becomes "Essay.final.pdf" and then
                // "Essay.final".
                String sFileName = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                // Takes the text after the last dot; for "docs/Essay.final.pdf" this is "pdf". If
                // there is no dot at all, lastIndexOf gives -1 and the whole URL is used, which
                // matches none of the branches below.
                String sFileExtension = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf(".") + 1);

                tvFile1.setText(sFileName);

                // Chooses the file-type icon case-insensitively. An extension with no branch
                // leaves the icon the layout defines.
                if(sFileExtension.equalsIgnoreCase("pdf"))
                {
                    ivFile1.setImageResource(R.mipmap.pdf);
                }
                else if(sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx"))
                {
                    ivFile1.setImageResource(R.mipmap.doc);
                }
                else if(sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx"))
                {
                    ivFile1.setImageResource(R.mipmap.xls);
                }
                else if(sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar"))
                {
                    ivFile1.setImageResource(R.mipmap.zip);
                }
                else if(sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx"))
                {
                    ivFile1.setImageResource(R.mipmap.pdf);
                }
                else if(sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") || sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") || sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp"))
                {
                    ivFile1.setImageResource(R.mipmap.video);
                }
                else if(sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3"))
                {
                    ivFile1.setImageResource(R.mipmap.audio);
                }

                // Both the icon and the file name start the download, since both hold the same URL
                // in their content description.
                ivFile1.setOnClickListener(downloadFile);
                tvFile1.setOnClickListener(downloadFile);
            }

            if(!objHomework.sFile2.equalsIgnoreCase(""))
            {
                llFile2.setVisibility(View.VISIBLE);

                String sFileName = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                String sFileExtension = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf(".") + 1);

                tvFile2.setText(sFileName);

                if(sFileExtension.equalsIgnoreCase("pdf"))
                {
                    ivFile2.setImageResource(R.mipmap.pdf);
                }
                else if(sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx"))
                {
                    ivFile2.setImageResource(R.mipmap.doc);
                }
                else if(sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx"))
                {
                    ivFile2.setImageResource(R.mipmap.xls);
                }
                else if(sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar"))
                {
                    ivFile2.setImageResource(R.mipmap.zip);
                }
                else if(sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx"))
                {
                    ivFile2.setImageResource(R.mipmap.pdf);
                }
                else if(sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") || sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") || sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp"))
                {
                    ivFile2.setImageResource(R.mipmap.video);
                }
                else if(sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3"))
                {
                    ivFile2.setImageResource(R.mipmap.audio);
                }

                ivFile2.setOnClickListener(downloadFile);
                tvFile2.setOnClickListener(downloadFile);
            }

            if(!objHomework.sFile3.equalsIgnoreCase(""))
            {
                llFile3.setVisibility(View.VISIBLE);

                String sFileName = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                String sFileExtension = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf(".") + 1);

                tvFile3.setText(sFileName);

                if(sFileExtension.equalsIgnoreCase("pdf"))
                {
                    ivFile3.setImageResource(R.mipmap.pdf);
                }
                else if(sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx"))
                {
                    ivFile3.setImageResource(R.mipmap.doc);
                }
                else if(sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx"))
                {
                    ivFile3.setImageResource(R.mipmap.xls);
                }
                else if(sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar"))
                {
                    ivFile3.setImageResource(R.mipmap.zip);
                }
                else if(sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx"))
                {
                    ivFile3.setImageResource(R.mipmap.pdf);
                }
                else if(sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") || sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") || sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp"))
                {
                    ivFile3.setImageResource(R.mipmap.video);
                }
                else if(sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3"))
                {
                    ivFile3.setImageResource(R.mipmap.audio);
                }

                ivFile3.setOnClickListener(downloadFile);
                tvFile3.setOnClickListener(downloadFile);
            }
        }

        // Fetched after the views are wired. That is fine because downloadFile runs only on a
        // click, which comes after onCreate returns.
        dManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /* |||||初||||| ---------------------------> Click Listeners <--------------------------- |||||初||||| */
    /* |||||||||| ------------------------------------------------------------------------------ |||||||||| */
    View.OnClickListener showPicture = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tapped ImageView's content description is the picture URL set in onCreate,
            // passed to Picture under the "Picture" key.
            Intent intent = new Intent(getBaseContext(), Picture.class);
            intent.putExtra("Picture", ((ImageView)v).getContentDescription().toString());

            startActivity(intent);
        }
    };

    View.OnClickListener downloadFile = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Starts empty and is replaced by the content description of whichever view was
            // clicked; downloadFile is attached only to ImageViews and TextViews.
            String sFile = "";

            if(v instanceof ImageView)
            {
                sFile = ((ImageView)v).getContentDescription().toString();
            }
            else if(v instanceof TextView)
            {
                sFile = ((TextView)v).getContentDescription().toString();
            }

            // Common.downloadFile builds the DownloadManager.Request for this URL.
            DownloadManager.Request objRequest = Common.downloadFile(getBaseContext(), sFile);
            // enqueue hands the request to the system download service and returns the id that
            // identifies this download.
            long lDownloadReference = dManager.enqueue(objRequest);

            // The returned id is passed on so the app can look this download up later.
            Common.addToDownloads(getBaseContext(), lDownloadReference);
        }
    };

    /* |||||初||||| ---------------------------> Android Overrided <--------------------------- |||||初||||| */
    /* |||||||||| ------------------------------------------------------------------------------ |||||||||| */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating a menu, so the toolbar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The toolbar's up arrow behaves like the back button and closes this screen.
            case android.R.id.home:
            {
                super.onBackPressed();
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
