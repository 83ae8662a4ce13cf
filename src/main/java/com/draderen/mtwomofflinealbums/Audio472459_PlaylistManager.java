/*
 * Background service that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling one queued intent at a time on a worker thread.
 * Each step records a status both in a volatile field and in private shared preferences, so the
 * static status helpers let other components poll progress. Each outcome is announced by a local
 * broadcast carrying the file name, playlist id or status. The loaded or expanded playlist lives
 * in a static field shared through the getters and setters. A CANCEL intent is caught in
 * onStartCommand and flags the running loader and expander.
 */
package com.draderen.mtwomofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance and is the playlist that EXPAND and SAVE work
   * on; it is set only after a successful load or expansion.
   */
  private static Playlist currentPlaylist = null; 
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
   * and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the value persisted by setStatus and is what error and not-loaded broadcasts report.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never reset here, so intents still queued on this instance
   * also see it.
   */
  private volatile boolean cancelled;
  
  public Audio472459_PlaylistManager() {
	  super("Audio472459_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
	  // A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist is read
	  // whatever its timestamp.
	  Intent intent = new Intent("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
	  intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
	  intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	  return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, or the loader is cancelled or
   * failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	  Playlist playlist = null;
	  PlaylistStatus failure;
	  this.loader = new Playlist.PlaylistLoader();
	  if(this.loader != null) {
		  try {
			  long now = System.currentTimeMillis();
			  // The time is taken before open so the age is measured from when loading began.
			  this.loader.open(this, fileName);
			  // If the loader was cancelled during open, neither branch runs and the status stays
			  // LOADING until onHandleIntent records the cancel.
			  if((!this.loader.isCancelled())
			  && (!this.loader.hasFailed())
			  ) {
				  // Example: a timestamp 25 hours old with a one-day limit gives age 90,000,000
				  // ms, above 86,400,000, so the result is STALE and no playlist is read.
				  long age = now-this.loader.timestamp;
				  // a saved playlist older than the allowed age, or dated in the future, is not used
				  if(maxAgeMillis>0
				  && ((age<0) || (age>maxAgeMillis))
				  ) {
					  this.setStatus(PlaylistStatus.STALE);
				  }
				  else {
					  playlist = this.loader.readPlaylist(this);
					  this.setStatus(PlaylistStatus.FRESH);
					  // The audio service hears about the playlist here, before onHandleIntent
					  // sends the loaded broadcast.
					  AudioService.onPlaylistLoaded(playlist);
				  }
			  }
			  else if(this.loader.hasFailed()) {
				  this.setStatus(PlaylistStatus.ERROR_LOADING);
			  }
			  return playlist;
		  }
		  catch(FileNotFoundException e) {
			  failure = PlaylistStatus.NOT_FOUND;
		  }
		  catch(IOException e) {
			  failure = PlaylistStatus.ERROR_LOADING;
			  e.printStackTrace();
		  }
		  // Reached only from the two catch blocks, since the try block returns on every other
		  // path.
		  this.setStatus(failure);
	  }
	  
	  return playlist;
  }
  
  /**
   * Reads the persisted value rather than a service field, so it works from any component even
   * when no service instance is running.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
	  PlaylistStatus result = PlaylistStatus.UNKNOWN;
	  SharedPreferences preferences = wrapper.getSharedPreferences("com.example.mtwomofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
	  if((preferences!=null) && (preferences.contains("STATUS"))) {
		  return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	  }
	  
	  return result;
  }
  
  public static String getActionPrefix() {
	  return "com.example.mtwomofflinealbums.Audio472459.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
	  return Audio472459_PlaylistManager.currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
	  Audio472459_PlaylistManager.currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
	  return Audio472459_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end in
   * a save.
   */
  static boolean isLoading(ContextWrapper wrapper) {
	  PlaylistStatus current = Audio472459_PlaylistManager.readStatus(wrapper);
	  if((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING)) {
		  return true;
	  }
	  
	  return false;
  }
  
  static boolean isSaving(ContextWrapper wrapper) {
	  PlaylistStatus current = Audio472459_PlaylistManager.readStatus(wrapper);
	  if((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING)) {
		  return true;
	  }
	  
	  return false;
  }
  
  @Override
  public void onCreate() {
	  super.onCreate();
	  this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
	  // While a write is in progress the loader is left alone, so destroying the service does not
	  // mark a save as cancelled.
	  if((this.status != PlaylistStatus.SAVING) && (this.loader != null)
	  && ((this.loader.isLoading()) || (this.loader.isSaving()))
	  ) {
		  this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	  }
	  
	  if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isExpanding()))) {
		  this.expander.cancel();
	  }
	  
	  super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // Runs on the main thread while onHandleIntent may be busy on the worker, so the flags set
	  // here are what the worker checks after its current step.
	  if((intent != null) && ("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
		  this.cancelled = true;
		  if(this.loader != null) {
			  this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		  }
		  
		  if(this.expander != null) {
			  this.expander.cancel();
		  }
		  
		  this.stopSelf();
	  }
	  
	  // The CANCEL intent is still passed on and queued; onHandleIntent then falls through to its
	  // empty branch.
	  return super.onStartCommand(intent, flags, startId);
  }
  
  private void setStatus(PlaylistStatus newStatus) {
	  this.status = newStatus;
	  SharedPreferences preferences = this.getSharedPreferences("com.example.mtwomofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
	  if(preferences != null) {
		  SharedPreferences.Editor editor = preferences.edit();
		  if(editor != null) {
			  editor.putString("STATUS", newStatus.name());
			  // commit writes synchronously, so a readStatus call right after setStatus already
			  // sees the new value.
			  editor.commit();
		  }
	  }
	  
  }
  
  private void broadcastError(String fileName, String playlistId) {
	  Intent intent = new Intent();
	  intent.setAction("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.broadcast.ERROR");
	  intent.addCategory("android.intent.category.DEFAULT");
	  // The status set just before this call tells receivers why the step failed, such as
	  // ERROR_SAVING or CANCELLED_EXPANDING.
	  intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
	  if(fileName != null) {
		  intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
	  }
	  
	  if(playlistId != null) {
		  intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	  }
	  
	  this.broadcaster.sendBroadcast(intent);
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
	  // A null or empty file name, or no playlist, fails at once with ERROR_SAVING and no write is
	  // tried.
	  if((playlist == null) || (fileName == null) || ("".equals(fileName))) {
		  this.setStatus(PlaylistStatus.ERROR_SAVING);
		  this.broadcastError(fileName, null);
	  }
	  else {
		  this.setStatus(PlaylistStatus.SAVING);
		  // The new loader replaces any load loader, so onStartCommand and onDestroy now act on
		  // this writer.
		  this.loader = new Playlist.PlaylistLoader(playlist);
		  if(this.loader != null) {
			  try {
				  this.loader.write(this, fileName);
				  // SAVED and the saved broadcast happen only if write returns without an
				  // IOException.
				  this.setStatus(PlaylistStatus.SAVED);
				  Intent intent = new Intent();
				  intent.setAction("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
				  intent.addCategory("android.intent.category.DEFAULT");
				  intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
				  this.broadcaster.sendBroadcast(intent);
			  }
			  catch(IOException e) {
				  e.printStackTrace();
				  this.setStatus(PlaylistStatus.ERROR_SAVING);
				  this.broadcastError(fileName, null);
			  }
		  }
	  }
	  
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
      if(intent != null) {
          String action = intent.getAction();
          if("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.action.LOAD".equals(action)) {
              this.setStatus(PlaylistStatus.LOADING);
              String fileName = intent.getStringExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME");
              // A missing extra defaults to a one-day limit; createLoadIntent always passes 0
              // instead.
              long maxAgeMillis = intent.getLongExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
              if((fileName == null) || ("".equals(fileName))) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
                  this.broadcastError(fileName, null);
              }
              else {
                  Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                  // The cancel test comes before the null test, so a cancelled load reports
                  // CANCELLED_LOADING rather than a not-loaded broadcast.
                  if((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) ||
                     ((this.expander != null) && (this.expander.isCancelled()))) {
                      this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                      this.broadcastError(fileName, null);
                  }
                  else if(playlist == null) {
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                      broadcast.addCategory("android.intent.category.DEFAULT");
                      // Status here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
                      // ERROR_LOADING.
                      broadcast.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
                      broadcast.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                      this.broadcaster.sendBroadcast(broadcast);
                  }
                  else if(playlist != null) {
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                      broadcast.addCategory("android.intent.category.DEFAULT");
                      // The static playlist is replaced before the broadcast so receivers calling
                      // getCurrentPlaylist get the new one.
                      Audio472459_PlaylistManager.currentPlaylist = playlist;
                      broadcast.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                      broadcast.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                      this.broadcaster.sendBroadcast(broadcast);
                  }

              }
          }
          else if("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.action.EXPAND".equals(action)) {
              this.setStatus(PlaylistStatus.EXPANDING);
              // Expansion works only on the playlist left by an earlier load or expansion; with
              // none, control drops to the ERROR_EXPANDING report at the end.
              Playlist current = Audio472459_PlaylistManager.currentPlaylist;
              if(current != null) {
                  String playlistId = current.id;
                  boolean saveAfterExpanding = false;
                  // Missing resource ids default to 0.
                  int filesResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME");
                  // A null file name also passes the empty-string test, so with the flag set the
                  // later save runs and ends in ERROR_SAVING.
                  if((!"".equals(fileName)) && (intent.getBooleanExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                      saveAfterExpanding = true;
                  }

                  Playlist expanded;
                  // A cancel that arrived before expansion started stops here without building
                  // anything.
                  if(this.cancelled) {
                      this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      this.broadcastError(null, current.id);
                      return;
                  }
                  else if(current != null) {
                      Resources resources = this.getResources();
                      if(resources != null) {
                          this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                          if(this.expander != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              // Album details come from the current playlist so the expanded one
                              // keeps them; only the track arrays come from resources.
                              this.expander.artist = current.artist;
                              this.expander.year = current.year;
                              this.expander.album = current.album;
                              this.expander.genre = current.genre;
                              expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                          }
                          else {
                              expanded = null;
                          }
                      }
                      else {
                          expanded = null;
                      }
                  }
                  else {
                      expanded = null;
                  }

                  // A cancel during expansion wins over any result, and the id captured before
                  // expanding is reported.
                  if((this.expander != null) && (this.expander.isCancelled())) {
                      this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      this.broadcastError(null, playlistId);
                      return;
                  }

                  if(expanded != null) {
                      this.setStatus(PlaylistStatus.EXPANDED);
                      AudioService.onPlaylistExpanded(expanded);
                      if(expanded != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          broadcast.addCategory("android.intent.category.DEFAULT");
                          // The expanded playlist replaces the static one before the broadcast,
                          // and it is what savePlaylist writes when saving is requested.
                          Audio472459_PlaylistManager.currentPlaylist = expanded;
                          broadcast.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                          this.broadcaster.sendBroadcast(broadcast);
                      }

                      if(saveAfterExpanding) {
                          this.savePlaylist(expanded, fileName);
                          return;
                      }
                  }
                  else {
                      this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                      this.broadcastError(null, playlistId);
                  }
                  return;
              }
              // Reached only when there is no current playlist, so the error broadcast carries
              // neither file name nor playlist id.
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              this.broadcastError(null, null);
          }
          else if("com.example.mtwomofflinealbums.Audio472459.PlaylistManager.action.SAVE".equals(action)) {
              // savePlaylist sets SAVING again and may change it straight to ERROR_SAVING when the
              // playlist or file name is missing.
              this.setStatus(PlaylistStatus.SAVING);
              this.savePlaylist(Audio472459_PlaylistManager.currentPlaylist,
                      intent.getStringExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME"));
          }
          else {
              // CANCEL is handled in onStartCommand
          }
      }
  }
}
