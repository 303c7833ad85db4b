package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: an asset file, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable
{
   /** The kinds of entry; the names are those of the screens' track type arrays. */
   public enum Type
   {
      ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

      public boolean isLiveStream()
      {
         return this == LIVE_STREAM;
      }
   }

   private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

   public String title;
   public String artist = "";
   public String album = "";
   public String year = "";
   public String description;
   public String url;
   public Type type;

   public AudioItem(String title, String description, String url, Type type)
   {
      this.title = title;
      this.description = description;
      this.url = url;
      this.type = type;
   }

   /** The sentinel for "no item". */
   public static AudioItem empty()
   {
      return EMPTY;
   }

   public static boolean areSame(AudioItem a, AudioItem b)
   {
      return a == null ? b == null : a.isSameAs(b);
   }

   public boolean isSameAs(AudioItem other)
   {
      return other != null && type == other.type && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
   }

   public boolean isAsset()
   {
      return type == Type.ASSET;
   }

   /** Played from the network, so its URL is worth showing. */
   public boolean isRemote()
   {
      return type != Type.ASSET;
   }

   /** A remote file that the offline cache can keep. */
   public boolean isDownloadable()
   {
      return type == Type.REMOTE_FILE;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      out.writeString(title);
      out.writeString(description);
      out.writeString(url);
      out.writeString(type.name());
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in)
      {
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         return item;
      }

      @Override
      public AudioItem[] newArray(int size)
      {
         return new AudioItem[size];
      }
   };
}
