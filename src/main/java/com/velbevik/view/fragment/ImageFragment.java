/*
 * Shows one picture in an ImageView. Callers create it with newInstance from an ImageArgs; the
 * name, URL and logo flag go through the fragment arguments, are read back in onCreate, choose the
 * layout in onCreateView and are handed with the images folder path to ImageLoader.loadCachedImage
 * in onActivityCreated. ImageArgs is the Parcelable holder for those values plus a title.
 */
package com.velbevik.view.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.velbevik.offline.FileStorage;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;
import com.runawaytrips.guides.alicante.R;

public class ImageFragment extends BaseMtripFragment
{

   private String pictureName, pictureUrl;

   private boolean isLogo;

   private ImageView imageView;

   public ImageFragment()
   {
      // Required empty public constructor
   }

   public static ImageFragment newInstance(ImageArgs args)
   {
      ImageFragment fragment = new ImageFragment();
      Bundle bundle = new Bundle();
      // These keys must match those read in onCreate; the title is not put into the arguments.
      bundle.putString("picture_name", args.pictureName);
      bundle.putString("url", args.pictureUrl);
      bundle.putBoolean("isLogo", args.isLogo);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Bundle extras = this.getArguments();
      // Without arguments the strings stay null and isLogo stays false.
      if (extras != null)
      {
         pictureName = extras.getString("picture_name");
         pictureUrl = extras.getString("url");
         isLogo = extras.getBoolean("isLogo");
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      pictureName = null;
      pictureUrl = null;
      imageView = null;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment

      return inflater
            .inflate(isLogo ? R.layout.image_logo_fragment : R.layout.image_fragment,
               container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      imageView = view.findViewById(R.id.picture_if);
   }

   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Runs after onViewCreated, so imageView is already set when the load starts.
      ImageLoader.loadCachedImage(
         pictureName,
         pictureUrl, imageView,
         FileStorage.getInstance(getContext())
               .getImagesFolderPath());
   }

   public static class ImageArgs implements Parcelable
   {

      public static final Parcelable.Creator<ImageArgs> CREATOR;

      static
      {
         CREATOR = new Creator()
         {

            public final ImageArgs createFromParcel(Parcel parcel)
            {
               return new ImageArgs(parcel);
            }

            public final ImageArgs[] newArray(int size)
            {
               return new ImageArgs[size];
            }

         };
      }

      public String pictureName, pictureUrl, title;

      public boolean isLogo = false;

      public ImageArgs()
      {
      }

      @Override
      public boolean equals(Object o)
      {
         if (!(o instanceof ImageArgs))
         {
            return false;
         }

         ImageArgs args = (ImageArgs) o;

         // All four fields must match, strings compared ignoring case with null treated as empty,
         // so a null title equals "" and "A.jpg" equals "a.jpg".
         return isLogo == args.isLogo && StringUtils.nullToEmpty(pictureName)
               .equalsIgnoreCase(StringUtils.nullToEmpty(args.pictureName)) && StringUtils
               .nullToEmpty(pictureUrl)
               .equalsIgnoreCase(StringUtils.nullToEmpty(args.pictureUrl)) && StringUtils.nullToEmpty(
                  title).equalsIgnoreCase(StringUtils.nullToEmpty(args.title));
      }

      /**
       * Reads in the order writeToParcel writes: name, URL, title, then the logo flag as an int.
       */
      public ImageArgs(Parcel in)
      {
         pictureName = in.readString();
         pictureUrl = in.readString();
         title = in.readString();
         isLogo = in.readInt() == 1;
      }

      @Override
      public int describeContents()
      {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel out, int flags)
      {
         out.writeString(pictureName);
         // URL and title are written as empty when null, so after a round trip they come back as
         // "" rather than null; pictureName is written unchanged.
         out.writeString(StringUtils.nullToEmpty(pictureUrl));
         out.writeString(StringUtils.nullToEmpty(title));
         // The boolean is stored as 1 or 0 because the constructor reads it back as an int.
         out.writeInt(this.isLogo ? 1 : 0);
      }
   }
}
