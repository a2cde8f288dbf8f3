/*
 * Connects the game to Steam through the steamworks4j bindings for achievements, stats and cloud
 * file writes. init starts the Steam API once and creates the user, stats, remote storage, UGC and
 * utils interfaces, whose callbacks log what Steam reports. It also records the running game
 * version as a stat. Achievement methods give fixed answers until stats exist, while sendFile
 * needs a successful init first.
 */
package com.torlelia.solarwar;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGC;
import com.codedisaster.steamworks.SteamUGCCallback;
import com.codedisaster.steamworks.SteamUGCDetails;
import com.codedisaster.steamworks.SteamUGCFileWriteStreamHandle;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.codedisaster.steamworks.SteamUGCQuery;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;
import com.codedisaster.steamworks.SteamUserStats;
import com.codedisaster.steamworks.SteamUserStatsCallback;
import com.codedisaster.steamworks.SteamUtils;
import com.codedisaster.steamworks.SteamUtilsCallback;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class SteamConnector {
    static final Logger log = Logger.getLogger(SteamConnector.class.getName());

    private static SteamConnector instance = null;

    public static SteamConnector getInstance() {
        if (instance == null) {
            instance = new SteamConnector();
        }
        return instance;
    }
    
    private SteamUser user;
    private SteamUserStats userStats;
    private SteamRemoteStorage remoteStorage;
    private SteamUGC ugc;
    private SteamUtils utils;
    /**
     * Set only after SteamAPI.init succeeds and every interface exists; it gates isConnected and
     * repeated calls to init.
     */
    private boolean initDone = false;

    /**
     * Fires only after init has assigned userStats, which the handler reads to log each
     * achievement's name and unlocked state.
     */
    private SteamUserStatsCallback userStatsCallback = new SteamUserStatsCallback() {

        @Override
        public void onUserStatsReceived(long gameId, SteamID userId, SteamResult result) {
            log.info("User stats received: " +
                    "gameId=" + gameId + ", " +
                    "userId=" + userId + ", " +
                    "result=" + result.toString());

            int numAchievements = userStats.getNumAchievements();
            log.info("Num of achievements: " + numAchievements);

            for (int i = 0; i < numAchievements; i++) {

                String name = userStats.getAchievementName(i);
                boolean achieved = userStats.isAchieved(name, false);

                log.info("# " + i + " : " +
                        "name=" + name + ", " +
                        "achieved=" + (achieved ? "yes" : "no"));

            }
        }

        @Override
        public void onUserStatsStored(long gameId, SteamResult result) {
            log.info("User stats stored: gameId=" + gameId + ", result=" + result.toString());
        }

    };

    /**
     * Handlers only log; the download handler also reads the file to count its bytes.
     */
    private SteamRemoteStorageCallback remoteStorageCallback = new SteamRemoteStorageCallback() {

        @Override
        public void onFileShareResult(SteamUGCHandle fileHandle, String fileName, SteamResult result) {
            log.info("Remote storage file share result: " +
                    "handle='" + Long.toHexString(SteamNativeHandle.getNativeHandle(fileHandle)) +
                    ", name=" + fileName +
                    "', result=" + result.toString());
        }

        @Override
        public void onDownloadUGCResult(SteamUGCHandle fileHandle, SteamResult result) {
            log.info("Remote storage download UGC result: " +
                    "handle='" + Long.toHexString(SteamNativeHandle.getNativeHandle(fileHandle)) +
                    "', result=" + result.toString());

            // The 1024-byte buffer is reused for each read and its contents are dropped; only the
            // total is logged. offset grows by each read until a read returns zero, so reads of
            // 1024, 1024, 452 and 0 log 2500 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
            int offset = 0;
            int bytesRead;
            do {
                bytesRead = remoteStorage.ugcRead(fileHandle, buffer, buffer.limit(), offset,
                                                  SteamRemoteStorage.UGCReadAction.ContinueReadingUntilFinished);
                offset += bytesRead;
            } while(bytesRead > 0);

            log.info("Read " + offset + " bytes from handle=" + Long.toHexString(SteamNativeHandle.getNativeHandle(fileHandle)));
        }

        @Override
        public void onPublishFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult result) {
            log.info("Remote storage publish file result: " +
                    "publishedFileID=" + SteamNativeHandle.getNativeHandle(publishedFileID) +
                    ", needsToAcceptWLA=" + needsToAcceptWLA +
                    ", result=" + result.toString());
        }

        @Override
        public void onUpdatePublishedFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult result) {
            log.info("Remote storage update published file result: " +
                    "publishedFileID=" + SteamNativeHandle.getNativeHandle(publishedFileID) +
                    ", needsToAcceptWLA=" + needsToAcceptWLA +
                    ", result=" + result.toString());
        }


    };

    private SteamUGCCallback ugcCallback = new SteamUGCCallback() {

        @Override
        public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults,
                                        boolean isCachedData, SteamResult result) {

            for (int i = 0; i < numResultsReturned; i++) {

                SteamUGCDetails details = new SteamUGCDetails();
                ugc.getQueryUGCResult(query, i, details);

                log.info("UGC details #" + i + ": " +
                        "publishedFileID=" + SteamNativeHandle.getNativeHandle(details.getPublishedFileID()) +
                        ", result=" + details.getResult().toString() +
                        ", title='" + details.getTitle() + "'" +
                        ", description='" + details.getDescription() + "'" +
                        ", fileName=" + details.getFileName() +
                        ", fileHandle=" + Long.toHexString(SteamNativeHandle.getNativeHandle(details.getFileHandle())) +
                        ", previewFileHandle=" + Long.toHexString(SteamNativeHandle.getNativeHandle(details.getPreviewFileHandle())));

            }

            // Released only after the loop, since each getQueryUGCResult call reads from this
            // query.
            ugc.releaseQueryUserUGCRequest(query);
        }
    };

    /**
     * Copies data into a direct buffer and writes it to remote storage as one chunk under name;
     * flip sets position 0 and limit data.length so the whole array goes out. Needs a successful
     * init, as remoteStorage is null before it.
     */
    public void sendFile(String name, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        SteamUGCFileWriteStreamHandle stream = remoteStorage.fileWriteStreamOpen(name);
        remoteStorage.fileWriteStreamWriteChunk(stream, buffer.flip());
        remoteStorage.fileWriteStreamClose(stream);
    }

    /**
     * True only once init has succeeded and while the Steam client still reports running.
     */
    public boolean isConnected() {
        return (initDone && SteamAPI.isSteamRunning());
    }

    /**
     * Returns true only on the call that brings Steam up; later calls log and return false even
     * when connected. A failed attempt, including missing native libraries, leaves initDone false
     * so init can be tried again.
     */
    public boolean init() {
        if (!initDone) {
            boolean result = false;
            try {
                result = SteamAPI.init();
            } catch (SteamException e) {
                log.warn("Steamworks native libraries not loaded.", e);
            }

            if (result) {

                log.info("Register user ...");
                // Created only after SteamAPI.init succeeds, each interface registering its
                // callback; the user and utils callbacks are empty.
                user = new SteamUser(new SteamUserCallback() {});
                log.info("Register user stats callback ...");
                userStats = new SteamUserStats(userStatsCallback);
                log.info("Register remote storage ...");
                remoteStorage = new SteamRemoteStorage(remoteStorageCallback);
                log.info("Register UGC ...");
                ugc = new SteamUGC(ugcCallback);
                log.info("Register Utils ...");
                utils = new SteamUtils(new SteamUtilsCallback() {});

                log.info("Local user account ID: " + user.getSteamID().getAccountID());
                log.info("App ID: " + utils.getAppID());

                // Track game version.
                log.info("Setting running game version: " + SystemSettings.getSteamStatsVersion());
                // Logs the version stored by the previous run, defaulting to 0, before overwriting
                // it with the current one.
                log.info("Last version: " + userStats.getStatI("stat_int_lastgameversion", 0));
                userStats.setStatI("stat_int_lastgameversion", SystemSettings.getSteamStatsVersion());
                initDone = result;
            } else {
                log.info("Unable to initialize Steamworks.");
            }
            return result;
        }
        log.info("Already initialized");
        return false;
    }

    public void consoletest(String subcommand) {
    }

    /**
     * While userStats is null, before a successful init, every achievement reports as achieved.
     */
    public boolean isAchieved(String name) {
        if (userStats != null) {
            return userStats.isAchieved(name, false);
        }
        return true;
    }

    /**
     * Sets the achievement and stores stats immediately; does nothing before a successful init.
     */
    public void flagAchieved(String name) {
        if (userStats != null) {
            userStats.setAchievement(name);
            userStats.storeStats();
        }
    }
}
