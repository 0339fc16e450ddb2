/*
 * Runs playlist load, expand, save and cancel requests for one shared playlist, handling one
 * intent at a time on the IntentService worker thread. Each step records its progress as a status
 * that is kept in a field and also written to private shared preferences under "STATUS", so the
 * static helpers can read it from any ContextWrapper. Results go out as local broadcasts (loaded,
 * not loaded, expanded, saved or error) with the status, filename or playlist id as extras. Load
 * and expand store their result as the static current playlist, which expand and save then read,
 * so a load or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand,
 * before it is queued, so it can flag the loader or expander that is running.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * cancelled, loader and expander are volatile because onStartCommand writes them on the main
 * thread while onHandleIntent reads them on the worker thread. currentPlaylist is static, so it
 * outlives any one service instance.
 */
public class Audio504957_PlaylistManager extends IntentService{private static Playlist currentPlaylist;private volatile boolean cancelled;private android.support.v4.content.LocalBroadcastManager broadcastManager;private volatile Playlist.PlaylistExpander expander;private volatile Playlist.PlaylistLoader loader;private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

public Audio504957_PlaylistManager(){
// IntentService uses this name for its worker thread.
super("Audio504957_PlaylistManager");
}

/**
 * Returns null when the read is cancelled or fails, when the file is missing, or when it is older
 * than maxAge milliseconds. A maxAge of zero or less skips the age check.
 */
private Playlist loadPlaylist(String filename,long maxAge){
// Each load replaces the loader field, so a cancel from onStartCommand or onDestroy reaches the
// read that is in progress.
loader=new Playlist.PlaylistLoader();
Playlist playlist=null;
if(loader!=null){
PlaylistStatus errorStatus;
try{
long now=System.currentTimeMillis();
loader.load(this,filename);
// ERROR_LOADING is set before returning null, so onHandleIntent reports it in the
// PLAYLIST_NOT_LOADED broadcast.
if(loader.isFailed())setStatus(PlaylistStatus.ERROR_LOADING);
// A cancelled read leaves the status as the caller set it, normally LOADING.
if(loader.isCancelled()||loader.isFailed())
return null;
// now is taken before reading. With maxAge = 86,400,000, an age of 90,000,000 is stale, as is any
// negative age from a future timestamp.
long age=now-loader.timestamp;
if(maxAge>0L&&(age<0L||age>maxAge)){
setStatus(PlaylistStatus.STALE);
return null;
}
// On success the status becomes FRESH and AudioService is told before onHandleIntent stores the
// playlist as current.
playlist=loader.getPlaylist(this);
setStatus(PlaylistStatus.FRESH);
AudioService.onPlaylistLoaded(playlist);
return playlist;
}catch(FileNotFoundException e){
errorStatus=PlaylistStatus.NOT_FOUND;
}catch(IOException e){
e.printStackTrace();
errorStatus=PlaylistStatus.ERROR_LOADING;
}
setStatus(errorStatus);
}
return playlist;
}

/**
 * Action and broadcast names start with this prefix. Extra keys use the shorter
 * "com.velrorio.raja_blmlih.PlaylistManager.extra." prefix.
 */
public static String getActionPrefix(){
return "com.velrorio.raja_blmlih.Audio504957.PlaylistManager.";
}

static Playlist getCurrentPlaylist(){
return currentPlaylist;
}

/**
 * Reads the stored status rather than the field, so it works from any context even when no service
 * instance exists. It returns UNKNOWN when the key is absent. Only setStatus writes the key, and
 * always with an enum name, so valueOf finds a match.
 */
static PlaylistStatus getStatus(ContextWrapper contextWrapper){
PlaylistStatus playliststatus=PlaylistStatus.UNKNOWN;
PlaylistStatus playliststatus1 = playliststatus;
SharedPreferences sharedpreferences=contextWrapper.getSharedPreferences("com.velrorio.raja_blmlih.Audio504957.PlaylistManager",Context.MODE_PRIVATE);
if(sharedpreferences!=null){
playliststatus1 = playliststatus;
if(sharedpreferences.contains("STATUS"))
playliststatus1= PlaylistStatus.valueOf(sharedpreferences.getString("STATUS",playliststatus.name()));
}
return playliststatus1;
}

/**
 * The max age of 0 turns off the age check in loadPlaylist, so these intents load a file of any
 * age. Without the extra, onHandleIntent would apply its one-day default.
 */
static Intent createLoadIntent(Context context,String filename){
Intent intent=new Intent("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.action.LOAD",null,context,com.velrorio.raja_blmlih.Audio504957_PlaylistManager.class);
intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",filename);
intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
return intent;
}

static boolean isExpanding(ContextWrapper contextWrapper){
if(PlaylistStatus.EXPANDING==getStatus(contextWrapper))
return true;
else
return false;
}

/**
 * LOADING and EXPANDING both count as busy here; SAVING does not.
 */
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
PlaylistStatus playliststatus=getStatus(contextWrapper);
if(PlaylistStatus.LOADING==playliststatus||PlaylistStatus.EXPANDING==playliststatus)
return true;
else
return false;
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
PlaylistStatus playliststatus=getStatus(contextWrapper);
if(PlaylistStatus.SAVING==playliststatus||PlaylistStatus.EXPANDING==playliststatus)
return true;
else
return false;
}

static void setCurrentPlaylist(Playlist playlist){
currentPlaylist=playlist;
}

/**
 * A null playlist, a null filename or an empty filename skips the save and goes straight to
 * ERROR_SAVING with an error broadcast, as does an IOException from save. The loader wraps the
 * playlist and replaces the field, so onDestroy can see that it is saving.
 */
private void savePlaylist(Playlist playlist,String filename){
if(playlist!=null&&filename!=null&&!"".equals(filename)){
setStatus(PlaylistStatus.SAVING);
loader=new Playlist.PlaylistLoader(playlist);
if(loader==null) return;
try{
loader.save(this,filename);
setStatus(PlaylistStatus.SAVED);
Intent intent=new Intent();
intent.setAction("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.broadcast.PLAYLIST_SAVED");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",filename);
broadcastManager.sendBroadcast(intent);
return;
}catch(IOException e){
e.printStackTrace();
}
}
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename,null);
}

/**
 * commit writes synchronously, so the new status is stored before any broadcast that follows, and
 * static getStatus callers see it.
 */
private void setStatus(PlaylistStatus playlistStatus){
status=playlistStatus;
SharedPreferences sharedpreferences=getSharedPreferences("com.velrorio.raja_blmlih.Audio504957.PlaylistManager",Context.MODE_PRIVATE);
if(sharedpreferences!=null){
SharedPreferences.Editor editor=sharedpreferences.edit();
if(editor!=null){
editor.putString("STATUS",playlistStatus.name());
editor.commit();
}
}
}

/**
 * The current status name tells receivers which failure happened. Filename and id are added only
 * when they are non-null.
 */
private void broadcastError(String filename,String playlistId){
Intent intent=new Intent();
intent.setAction("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.broadcast.ERROR");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS",status.name());
if(filename!=null)
intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",filename);
if(playlistId!=null)
intent.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID",playlistId);
broadcastManager.sendBroadcast(intent);
}

@Override
public void onCreate(){
super.onCreate();
// Every broadcast uses this manager. onCreate runs before any onHandleIntent call, so it is always
// set there.
broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy(){
// While the status is SAVING, the loader is not marked cancelled. Otherwise a loader that is
// loading or saving, and an expander that is pending or running, are cancelled.
if(status!=PlaylistStatus.SAVING)
if(loader!=null&&(loader.isLoading()||loader.isSaving()))
loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
if(expander!=null&&(expander.isPending()||expander.isRunning()))
expander.cancel();
super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent){
if(intent==null) return;
String action=intent.getAction();
if("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.action.LOAD".equals(action)){
setStatus(PlaylistStatus.LOADING);
String filename=intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
// defaults to one day
long maxAge=intent.getLongExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.MAX_AGE_MILLISECS",0x5265c00L);
// A null or empty filename fails at once with ERROR_LOADING, and the read is never attempted.
if(filename==null||"".equals(filename)){
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename,null);
return;
}
Playlist playlist=loadPlaylist(filename,maxAge);
// Cancellation is checked after the read. A cancel flag, a cancelled loader or a cancelled
// expander all give CANCELLED_LOADING, replacing the status loadPlaylist set.
if(!cancelled&&(loader==null||!loader.isCancelled())&&(expander==null||!expander.isCancelled())){
if(playlist!=null){
Intent broadcast=new Intent();
broadcast.setAction("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.broadcast.PLAYLIST_LOADED");
broadcast.addCategory("android.intent.category.DEFAULT");
currentPlaylist=playlist;
broadcast.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",filename);
broadcast.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
broadcastManager.sendBroadcast(broadcast);
return;
}
// A null result means not found, stale or failed. The STATUS extra carries NOT_FOUND, STALE or
// ERROR_LOADING to tell them apart.
Intent broadcast=new Intent();
broadcast.setAction("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
broadcast.addCategory("android.intent.category.DEFAULT");
broadcast.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.STATUS",status.name());
broadcast.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME",filename);
broadcastManager.sendBroadcast(broadcast);
return;
}
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename,null);
return;
}
if("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.action.EXPAND".equals(action)){
setStatus(PlaylistStatus.EXPANDING);
Playlist original=currentPlaylist;
if(original==null){
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null,null);
return;
}
String id=original.id;
// All four ids must be supplied. No resource has id 0, and getStringArray throws
// Resources.NotFoundException for an id that does not exist.
int filesResId=intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILES_RES_ID",0);
int titlesResId=intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TITLES_RES_ID",0);
int descriptionsResId=intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
int trackTypesResId=intent.getIntExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
String filename=intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME");
boolean saveAfterExpanding=false;
// Saving after expanding needs the flag to be true and the filename to be non-empty. A null
// filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
if(!"".equals(filename)&&intent.getBooleanExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))
saveAfterExpanding=true;
Playlist expanded;
if(cancelled){
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null,original.id);
return;
}else if(original!=null){
Resources resources=getResources();
if(resources!=null){
// The expander copies the original's id, title, description, author, artwork and category; the
// tracks come from the four arrays. Storing it in the field lets onStartCommand cancel the build.
expander=new Playlist.PlaylistExpander(original.id,original.title);
if(expander!=null){
String[] files=resources.getStringArray(filesResId);
String[] titles=resources.getStringArray(titlesResId);
String[] descriptions=resources.getStringArray(descriptionsResId);
String[] trackTypes=resources.getStringArray(trackTypesResId);
Playlist.PlaylistExpander currentExpander=expander;
currentExpander.description=original.description;
currentExpander.author=original.author;
currentExpander.artwork=original.artwork;
currentExpander.category=original.category;
expanded=currentExpander.addTracks(files,titles,descriptions,trackTypes).build();
} else {
	expanded = null;
}
} else {
	expanded = null;
}
} else {
	expanded = null;
}
// A cancel that arrives during the build is reported as CANCELLED_EXPANDING with the original id.
if(expander!=null && expander.isCancelled()){
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, id);
return;
}
if(expanded!=null){
setStatus(PlaylistStatus.EXPANDED);
AudioService.onPlaylistExpanded(original);
if(expanded!=null){
Intent broadcast=new Intent();
broadcast.setAction("com.velrorio.raja_blmlih.Audio504957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
broadcast.addCategory("android.intent.category.DEFAULT");
// The expanded playlist replaces the current one, so a later SAVE writes the expanded version.
currentPlaylist=expanded;
broadcast.putExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
broadcastManager.sendBroadcast(broadcast);
}
// The save moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
if(saveAfterExpanding){
savePlaylist(expanded,filename);
return;
}
}else{
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null,id);
}
return;
}
// Actions other than LOAD, EXPAND and SAVE end here with no work done. CANCEL takes effect in
// onStartCommand.
if(!"com.velrorio.raja_blmlih.Audio504957.PlaylistManager.action.SAVE".equals(action)){
"com.velrorio.raja_blmlih.Audio504957.PlaylistManager.action.CANCEL".equals(action);
return;
}
setStatus(PlaylistStatus.SAVING);
// Saves the current playlist. A null current playlist or a missing filename gives ERROR_SAVING.
savePlaylist(currentPlaylist,intent.getStringExtra("com.velrorio.raja_blmlih.PlaylistManager.extra.FILENAME"));
return;
}

@Override
public int onStartCommand(Intent intent,int i,int j){
// This runs on the main thread as the intent arrives, so a cancel reaches work already running on
// the worker thread. cancelled is never reset on this instance. The cancel intent is still passed
// to super, and onHandleIntent ignores it.
if(intent!=null&&"com.velrorio.raja_blmlih.Audio504957.PlaylistManager.action.CANCEL".equals(intent.getAction())){
cancelled=true;
if(loader!=null)
loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
if(expander!=null)
expander.cancel();
stopSelf();
}
return super.onStartCommand(intent,i,j);
}
}
