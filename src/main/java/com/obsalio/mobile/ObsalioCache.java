package com.obsalio.mobile;

import android.content.Context;

import com.obsalio.mobile.model.RequestItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Handles service caching.
 */
public class ObsalioCache {

  /**
   * 1048576 = 1024 * 1024 bytes. The limit applies to the whole cache directory and is checked
   * after each write.
   */
  private static final long MAX_FILE_SIZE_IN_CACHE = 1048576; // 1 MB
  private static final long MAX_CACHE_AGE = Long.MAX_VALUE;

  private static final String CACHE_DIR_NAME = "ObsalioMobileCache";
  private static final String ENCODING = "UTF-8";
  
  /**
   * The Enum CacheType.
   */
  public static enum CacheType {

   /**
 	 * Default cache type.
 	 */
 	DEFAULT,
   
   /**
    * Only get data from cache.
    */
   FROM_CACHE,
   
   /** Only get data from server (no cache). */
   FROM_NETWORK,
   
   /**
    * Get data from cache then from server. First data is fetched from cache,
    * after this step the service call is made to server and fresh server data
    * is fetched and new data replaces old one.
    *
    */
   FIRST_CACHE_THEN_NETWORK,

   /** Get data from server, if error occurred get from cache. */
   FIRST_NETWORK_THEN_CACHE
 }
  
  /*
   * Private constructor.
   */
  private ObsalioCache() {}

  /**
 * Generates cache key from given {@link RequestItem}.
 *
 * @param requestItem
 *            the request item
 * @return the generated cache key
 */
static String generateCacheKey(RequestItem requestItem) {
    // Field order is part of the key. Reordering the appends changes every key, and existing cache
    // files are no longer found.
    StringBuilder sbCacheKey = new StringBuilder();

    String contentName = requestItem.getContentName();
    String contentType = requestItem.getContentType();
    String searchText = requestItem.getSearchText();
    String max = String.valueOf(requestItem.getMax());
    String page = String.valueOf(requestItem.getPage());
    String sortBy = requestItem.getSortBy();
    ObsalioService.SortOrder sortOrder = requestItem.getSortOrder();
    String customConditions = requestItem.getCustomCondition();
    String latitudes = requestItem.getLatitudes();
    String longitudes = requestItem.getLongitudes();
    String distance = String.valueOf(requestItem.getDistance());
    String searchType = requestItem.getSearchType();
    String locationSearchField = requestItem.getLocationSearchField();
    String email = requestItem.getEmail();
    String nickname = requestItem.getNickname();
    String name = requestItem.getName();
    String surname = requestItem.getSurname();

    if (contentName != null) {
        sbCacheKey.append(contentName);
    }
    if (contentType != null) {
        sbCacheKey.append(contentType);
    }
    if (searchText != null) {
        sbCacheKey.append(searchText);
    }
    if (max != null) {
        sbCacheKey.append(max);
    }
    if (page != null) {
        sbCacheKey.append(page);
    }
    if (sortBy != null) {
        sbCacheKey.append(sortBy);
    }
    if (sortOrder != null) {
        sbCacheKey.append(sortOrder.toString());
    }
    if (customConditions != null) {
        sbCacheKey.append(customConditions);
    }
    if (latitudes != null) {
        sbCacheKey.append(latitudes);
    }
    if (longitudes != null) {
        sbCacheKey.append(longitudes);
    }
    if (distance != null) {
        sbCacheKey.append(distance);
    }
    if (searchType != null) {
        sbCacheKey.append(searchType);
    }
    if (locationSearchField != null) {
        sbCacheKey.append(locationSearchField);
    }
    if (email != null) {
        sbCacheKey.append(email);
    }
    if (nickname != null) {
        sbCacheKey.append(nickname);
    }
    if (name != null) {
        sbCacheKey.append(name);
    }
    if (surname != null) {
        sbCacheKey.append(surname);
    }

    // The key is the MD5 of the UTF-8 bytes of the concatenation, written as a decimal number.
    return encodeMd5(sbCacheKey.toString());
}

  /**
   * Generates cache key from given string.
   *
   * @param string the string to generate from
   * @return the md5 hash of the given string
   */
  static String generateCacheKey(String string) {
    return encodeMd5(string);
  }

  /**
   * Gets the cache directory.
   *
   * @return The file pointing to cache directory.
   */
  static synchronized File getCacheDirectory() {

    Context context = Obsalio.getContext();

    // Obsalio.getContext is null until init or setContext has run.
    if (context == null) {
      throw new RuntimeException("ApplicationContext cannot be null. Initialize it by " + "calling ObsalioClient.init() method.");
    }

    File cacheFolder = new File(context.getCacheDir(), CACHE_DIR_NAME);


    // mkdir runs only when the folder is missing and creates just this last level under
    // getCacheDir. If a regular file already has this name, the call throws.
    if (!cacheFolder.isDirectory() && !cacheFolder.mkdir()) {
      throw new RuntimeException("Cannot create Obsalio Mobile cache directory.");
    }

    return cacheFolder;
  }

  /**
   * Clear all cached data in cache folder.
   */
  static void clearCache() {
    File cacheDirectory = getCacheDirectory();

    File[] listFiles = cacheDirectory.listFiles();
    // listFiles returns null on an I/O error, and the clear is then skipped.
    if (listFiles == null) return;

    for (File file : listFiles) {
      file.delete();
    }
  }

  /**
   * Delete given item from the cache.
   *
   * @param cacheKey the cache key
   */
  static void deleteFromCache(String cacheKey) {
    File cacheFile = getCacheFile(cacheKey);
    if(cacheFile != null){
    	cacheFile.delete();
    }
  }

  /**
   * Add service response to cache.
   *
   * @param cacheKey the cache key to use
   * @param responseToCache the service response to cached
   * @throws IOException if the cache file can not be written
   */
  static void addToCache(String cacheKey, String responseToCache) throws IOException {
    File cacheDirectory = getCacheDirectory();

    OutputStream out = null;
    // The key's older file goes first, so getCacheFile finds only the newest.
    deleteFromCache(cacheKey);
    try {
      // Every write creates a new file whose name starts with the current time in milliseconds.
      out = new BufferedOutputStream(new FileOutputStream(createCacheFile(cacheKey)));
      out.write(responseToCache.getBytes(ENCODING));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    } finally {
          if (out != null) {
            try {
                out.close();
              } catch (IOException e) {  
                e.printStackTrace();
              }
          }
    }
    // Runs after the write, so the new file counts toward the limit. It is the most recent, so it
    // is evicted last.
    checkCacheLimits(cacheDirectory.listFiles());
  }

  /**
 * Gets the cache create date.
 *
 * @param f
 *          the cache file
 * @return the cache create date
 */
static long getCacheCreateDate(File f) {
    String name = f.getName();
    try {
        // Names have the form "<millis>.<key>", e.g. "1000.987" gives 1000. A non-numeric prefix
        // gives 0, so the file looks oldest and expires under any finite maxAge.
        return Long.parseLong(name.substring(0, name.indexOf('.')));
    } catch (NumberFormatException ex) {
        return 0;
    }
}

  /**
   * Gets the service cached file.
   *
   * @param cacheKey the cache key of the service call
   * @return the cache file, null if no cache item exists for given cache key
   */
  static File getCacheFile(final String cacheKey) {
    // Matching includes the dot, so key "45" does not match "1000.12345".
    final String filterName = "." + cacheKey;
    File[] listFiles = getCacheDirectory().listFiles(new FilenameFilter() {
      public boolean accept(File dir, String filename) {
        return filename.endsWith(filterName);
      }
    });
    return listFiles.length == 0 ? null : listFiles[0];
  }

  /**
   * Creates the cache file item.
   *
   * @param cacheKey the cache key
   * @return new cache file item
   */
  static File createCacheFile(String cacheKey) {
    // Creation time is kept in the name because lastModified is rewritten on every read.
    String fileName = String.valueOf(new Date().getTime()) + '.' + cacheKey;
    return new File(getCacheDirectory(), fileName);
  }

  /**
   * Gets the specified service cache.
   *
   * @param cacheKey the cache key
   * @return the cached data, null if no cache found for given key
   * @throws IOException if the cache file can not be read
   */
  static String getFromCache(String cacheKey) throws IOException {
    // With MAX_CACHE_AGE (Long.MAX_VALUE) the cutoff clamps to 0, so entries never expire through this call.
    return getFromCache(cacheKey, MAX_CACHE_AGE);
  }

  /**
   * Gets the cache.
   *
   * @param cacheKey the cache key
   * @param maxAge the maximum age of cache to be used
   * @return the cached data, null if no cache found for given key
   * @throws IOException if the cache file can not be read
   */
  static String getFromCache(String cacheKey, long maxAge) throws IOException {
    File cacheFile = getCacheFile(cacheKey);
    
    if(cacheFile != null && cacheFile.exists()){
    	 long createDate = getCacheCreateDate(cacheFile);
         // max(0, ...) keeps the cutoff from going negative when maxAge is huge. Example: now
         // 1000000 and maxAge 60000 give 940000, so files created earlier are deleted and null is
         // returned.
         long acceptableCreateDate = Math.max(0, System.currentTimeMillis() - maxAge);

         if (createDate < acceptableCreateDate) {
           cacheFile.delete();
           return null;
         }

         // collect all bytes first so multi-byte characters are not split between reads
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         InputStream in = null;

         // Touches the file on every read, so size eviction removes the least recently used
         // entries first.
         cacheFile.setLastModified(new Date().getTime());
         try {
           in = new BufferedInputStream(new FileInputStream(cacheFile));

           byte[] buffer = new byte[1024];
           int read = 0;
           while ((read = in.read(buffer)) != -1) {
             bytes.write(buffer, 0, read);
           }
         } finally {
             if (in != null) {
                 try {
                     in.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
        }
         return new String(bytes.toByteArray(), ENCODING);
    }
	return null;
  }
  
  
  /*
   * Encodes the given string with Md5 hash.
   */
  private static String encodeMd5(String string) {
    
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.reset();
      byte[] bytes = string.getBytes(ENCODING);
      md5.update(bytes, 0, bytes.length);
      // Signum 1 reads the digest as unsigned, so no minus sign appears. Decimal output has no
      // leading zeros, so keys vary in length up to 39 digits.
      BigInteger bint = new BigInteger(1, md5.digest());
      return bint.toString();
    } catch (NoSuchAlgorithmException e) {
      // MD5 and UTF-8 are required on every Java platform, so these branches are not expected to
      // run.
      throw new RuntimeException(e.getMessage());
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
  
  /*
   * Clears the cache based on the cache's size.
   */
  private static void checkCacheLimits(File[] files) {
    long sizeInBytes = 0;
    for (File file : files) {
      sizeInBytes += file.length();
    }

    // The limit is exclusive: a total of exactly 1048576 bytes is kept.
    if (sizeInBytes > MAX_FILE_SIZE_IN_CACHE) {
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File file1, File file2) {
          // Sorts oldest lastModified first, which means least recently read or written.
          return Long.compare(file1.lastModified(), file2.lastModified());
        }
      });

      for (File file : files) {
        sizeInBytes -= file.length();
        file.delete();
        // Stops as soon as the total is at or below the limit. Example: 1.2 MB with a 300 KB
        // oldest file deletes only that file, leaving 0.9 MB.
        if (sizeInBytes <= MAX_FILE_SIZE_IN_CACHE)
          return;
      }
    }
  }
}
