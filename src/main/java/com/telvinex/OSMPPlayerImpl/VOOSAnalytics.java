/*
 * Collects device and application facts and hands each one to the player's reportAnalyticsData as
 * a subtype code plus up to three values. Init stores the player and context, records the device
 * UUID and registers a battery receiver. FirstReport then sends the app name and the fixed device
 * facts. start schedules a timer that, every m_nInterval seconds, reports memory, connection and
 * power while holding mMutex. stop cancels that timer. Uninit also unregisters the receiver and
 * clears the player, after which every Report returns -1. The battery receiver and the Init
 * snapshot both write to m_battery, which each periodic tick reads.
 */
package com.telvinex.OSMPPlayerImpl;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.telvinex.OSMPUtils.voLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class VOOSAnalytics {
    private static final String TAG = "@@@voOSAnalytics";

    /**
     * Every Report call goes through this player and returns -1 while it is null.
     */
    private VOCommonPlayerJNI mPlayer = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private int pid = -1;
    /**
     * Set by Init; every method that queries system services needs it, so they must run after
     * Init.
     */
    private Context mContext = null;
    /**
     * Holds level 50 and state 0 (unknown) until Init or the receiver fills in real values.
     */
    private BatteryInfo m_battery = new BatteryInfo();

    /**
     * The power state is one of the three constants below, and the level is a percentage of the
     * battery scale; the whole object is passed to the player as the power report.
     */
    private class BatteryInfo {
        private static final int VOANA_BATTERY_UNKNOWN = 0;
        private static final int VOANA_BATTERY_PLUGGED = 1;
        private static final int VOANA_BATTERY_UNPLUGGED = 2;

        int m_level = 50;
        int m_powerState = 0;

        public BatteryInfo() {
        };
    }

    /**
     * Seconds between periodic reports, so the timer period is 3 × 1000 = 3000 ms.
     */
    private int m_nInterval = 3;

    /**
     * Guards mPlayer. A timer tick holds this lock for a whole reportPeriodicDeviceInfo, so Uninit waits
     * for a running tick to finish before clearing the player.
     */
    private final ReentrantLock mMutex = new ReentrantLock();

    /**
     * Each constant carries the integer code that getValue returns.
     */
    public static enum VOAC_EVENT_SUBTYPE {
        /* application */
        VOAC_Player_AppName(100),
        /* device */
        VOAC_Device_Type(200),
        VOAC_Device_CPU(201),
        VOAC_Device_CPULoad(202),
        VOAC_Device_MemoryUsage(203),
        VOAC_Device_Threads(204),
        VOAC_Device_OS(205),
        VOAC_Device_Connection(206),
        @Deprecated VOAC_Device_Location(207),
        VOAC_Device_Power(208),
        VOAC_Device_ScreenResolution(209),
        VOAC_INVALID_SUBTYPE(-1);
        private int value;

        private VOAC_EVENT_SUBTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    public static enum VOAC_MESSAGE_FORMAT {
        VOAC_MSGFMT_JSON, VOAC_MSGFMT_BSON
    };

    /**
     * getMobileNetworkType and the WIFI constant produce the connection type sent in the
     * Connection report, while NONE's 0 equals nNetwork's initial value.
     */
    enum VOAC_NETWORK_SUBTYPE {
        VOAC_NETWORK_NONE(0),
        VOAC_NETWORK_WIFI(1),
        VOAC_NETWORK_WWAN(2),
        VOAC_NETWORK_2G(3),
        VOAC_NETWORK_3G(4),
        VOAC_NETWORK_4G(5);

        private int value;

        private VOAC_NETWORK_SUBTYPE(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }
    };

    /**
     * Runs for the three actions that Init registers and keeps m_battery current between ticks.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int nScale =intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
                int nLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
                // Scales the raw level to a percentage: level 45 with scale 50 gives 45 × 100 / 50
                // = 90.
                m_battery.m_level = nLevel * 100 / nScale;
            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_PLUGGED;
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_UNPLUGGED;
            }
        }
    };

    public int Init(VOCommonPlayerJNI player, Context context) {
        mPlayer = player;

        // m_uuid is static, so each Init overwrites the single value that getUUID returns to all
        // callers.
        m_uuid = new VOOSUniqID(context).getDeviceUUIDString();

        mContext = context;
        IntentFilter mIntentFilter  = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // Because the filter includes the sticky ACTION_BATTERY_CHANGED, registerReceiver returns
        // the last battery broadcast, which gives an initial reading without waiting for a change.
        Intent batteryIntent = mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Skips the update when either extra is missing (-1), keeping the previous level.
        if (level >= 0 && scale >= 0)
            m_battery.m_level = (level * 100) / scale;

        // EXTRA_PLUGGED is 0 on battery and positive for any plug source, so any positive value
        // counts as plugged.
        if (plugState < 0) {
            m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_UNKNOWN;
        } else if (plugState == 0) {
            m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_UNPLUGGED;
        } else {
            m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_PLUGGED;
        }


        return 0;
    }

    /**
     * Needs Init to have set mContext and mPlayer. If the package lookup fails, "(unknown)" is
     * reported instead of the label.
     */
    public int FirstReport() {
        /* Get Player name */
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
            ai = null;
        }

        final String applicationName = (String) (ai != null ? pm
                .getApplicationLabel(ai) : "(unknown)");
        Report(VOAC_EVENT_SUBTYPE.VOAC_Player_AppName,
                applicationName, null);
        if (voLog.enablePrintLog()) {
            voLog.i(TAG, "voOSAnalytics appname is %s ", applicationName);
        }
        /* Get Device Info, one-off */
        reportOneOffDeviceInfo();

        return 0;
    }

    public void enableLocation() {
        voLog.i(TAG, "Location listeners are currently removed");
    }

    public void disableLocation() {
        voLog.i(TAG, "Location listeners are currently removed");
    }

    /**
     * Calling start again restarts the schedule, since startTimer first closes any existing timer.
     */
    public int start() {
        startTimer();
        return 0;
    }

    public int stop() {
        closeTimer();
        return 0;
    }

    public int Uninit() {
        closeTimer();
        disableLocation();

        try{
            // unregisterReceiver throws if the receiver is not registered, which the catch turns
            // into a warning.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            voLog.w(TAG, "Receiver might be unregistered by OS itself.");
        }

        mMutex.lock();
        try {
            mPlayer = null;
        } finally {
            mMutex.unlock();
        }

        return 0;
    }

    /**
     * Nulls both fields after cancelling, because a cancelled Timer cannot be scheduled again;
     * startTimer then builds a new one.
     */
    private boolean closeTimer() {
        if (timerTask != null)
            timerTask.cancel();
        timerTask = null;

        if (timer != null)
            timer.cancel();
        timer = null;

        return true;
    }

    /**
     * Gets system information.
     *
     * @param strName Information name
     * @return System information depend on given information name
     */
    private static String getSystemInfo(String strName) {
        // Runs cat on the given path and collects its standard output in 24-byte chunks. An
        // IOException turns the result into "N/A". The text is trimmed, so a value such as
        // "1800000\n" comes back as "1800000".
        String result = "";

        try {
            String[] args = {"/system/bin/cat", strName};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            int nRead;

            while ((nRead = in.read(re)) != -1) {
                String strValue = new String(re, 0, nRead);
                result += strValue;
            }

            in.close();
            process.destroy();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }

        return result.trim();
    }

    /**
     * Gets maximum CPU frequency.
     *
     * @return Maximum CPU frequency
     */
    private static Long getMaxCpuFreq() {
        // Any text that is not a plain number, such as "N/A" or an empty result, is reported as 0.
        String result = getSystemInfo("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

        Long nMaxFreq;
        try{
            nMaxFreq = Long.valueOf(result);
        } catch(Exception e) {
            nMaxFreq = 0L;
        }

        return nMaxFreq;
    }

    /**
     * Gets total memory.
     *
     * @return Total memory
     */
    private static String getTotalMemory() {
        // Reads only the first line of /proc/meminfo. For "MemTotal:    3845232 kB", the text
        // after ':' is cut just before the space preceding 'k' and trimmed, leaving "3845232". If
        // the file is empty, the method returns null; an IOException returns "".
        String strMem = "";
        int nRtn = 0;

        try {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 1024);
            String strTemp = localBufferedReader.readLine();

            if (null != strTemp) {
                nRtn = strTemp.indexOf(":");

                if (nRtn > 0) {
                    strTemp = strTemp.substring(nRtn + 1);
                    nRtn = strTemp.indexOf("k");

                    if (nRtn > 0) {
                        strTemp = strTemp.substring(0, nRtn - 1);
                        strTemp = strTemp.trim();
                    }
                }
            }
            strMem = strTemp;

            localBufferedReader.close();
        } catch (IOException localIOException) {
            /* If has no permission, has no equipment, etc. */
        }
        return strMem;
    }

    /**
     * Gets the private dirty memory of this process.
     *
     * @return Private dirty memory of this process in KB
     */
    private int getmem_SELF() {
        // Takes the first running process whose name contains the package name, records its pid in
        // the field pid, and returns its total private dirty memory in KB. Returns 0 if no process
        // matches or the list is null.
        int mem = 0;
        android.app.ActivityManager am = (android.app.ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfo = am
                .getRunningAppProcesses();

        if (procInfo != null) {
            Iterator<android.app.ActivityManager.RunningAppProcessInfo> i = procInfo
                    .iterator();

            while (i.hasNext()) {
                android.app.ActivityManager.RunningAppProcessInfo runningAppProcessInfo = i
                        .next();

                if (runningAppProcessInfo.processName.indexOf(mContext
                        .getPackageName()) != -1) {

                    int[] pids = new int[1];

                    pids[0] = runningAppProcessInfo.pid;

                    pid = runningAppProcessInfo.pid;
                    android.os.Debug.MemoryInfo[] self_mi = am
                            .getProcessMemoryInfo(pids);

                    mem = self_mi[0].getTotalPrivateDirty();// in KB

                    break;
                }
            }
        } else {
            voLog.i(TAG, "there is no running process.");

            mem = 0;
        }

        return mem;
    }

    /**
     * Gets free memory.
     *
     * @return Free memory
     */
    private int getFreeMemory() {
        // availMem is in bytes, so 2147483648 bytes becomes 2097152 KB.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);

        return (int) (mi.availMem / 1024);// in KB
    }

    /**
     * Gets number of cores of the device.
     *
     * @return Number of cores of the device
     */
    private static int getNumCores() {
        // Counts entries named cpu plus exactly one digit, so only cpu0 to cpu9 can match. Any
        // exception, including a null listing, falls back to 1.
        int nNumCore = 1;

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // Check if filename is "cpu", followed by a single digit
                    // number
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            }

            // Return the number of cores (virtual CPU devices)
            File[] files = dir.listFiles(new CpuFilter());
            nNumCore = files.length;
        } catch (Exception e) {
            // Default to return 1 core
            nNumCore = 1;
        }

        return nNumCore;
    }

    /**
     * Reports one off device information.
     */
    private void reportOneOffDeviceInfo() {
        /* Device, Report one-off device info */
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_Type,
                Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.MODEL,
                null);

        // The CPU report carries the ABI string plus a pair: core count and maximum frequency as
        // read from cpu0.
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_CPU,
                Build.CPU_ABI, new long[]{getNumCores(), getMaxCpuFreq()});
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_OS,
                Build.VERSION.RELEASE, null);

        DisplayMetrics dm = mContext.getApplicationContext().getResources()
                .getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Width and height are the current display metrics in pixels, so they follow the
        // orientation at the moment of the call.
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_ScreenResolution,
                screenWidth, screenHeight);
    }

    /**
     * Maps a TelephonyManager subtype to 2G (3), 3G (4) or 4G (5); any subtype not listed stays
     * WWAN (2). For example, NETWORK_TYPE_HSPA gives 4.
     */
    private static int getMobileNetworkType(int nNetworkSubType) {
        VOAC_NETWORK_SUBTYPE nType = VOAC_NETWORK_SUBTYPE.VOAC_NETWORK_WWAN;
        switch (nNetworkSubType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                nType = VOAC_NETWORK_SUBTYPE.VOAC_NETWORK_2G;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                nType = VOAC_NETWORK_SUBTYPE.VOAC_NETWORK_3G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                nType = VOAC_NETWORK_SUBTYPE.VOAC_NETWORK_4G;
            default:
                break;
        }

        return nType.getValue();
    }

    /**
     * Reports device information.
     */
    private void reportPeriodicDeviceInfo() {

        /* Report memory usage */
        int nVOPlayerUsage = getmem_SELF(); // VOOSAnalytics memory usage
        int nTotalMemory = 0; // Total memory
        try {
            // parseInt also throws NumberFormatException for the null that getTotalMemory returns
            // on an empty file, so that case also becomes 0.
            nTotalMemory = Integer.parseInt(getTotalMemory());
        } catch (NumberFormatException e) {
            nTotalMemory = 0;
        }

        int nTotalFree = getFreeMemory(); // Total free memory
        voLog.v(TAG, "MemoryUsage : Report memory usage Player Usage: %d, Total Usage: %d, Free Memory: %d",
                nVOPlayerUsage, nTotalMemory - nTotalFree, nTotalFree);

        // Used memory is total minus free. For example, 3845232 KB total and 1200000 KB free gives
        // 2645232 KB. With a total of 0, the figure is the negative of the free amount.
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_MemoryUsage,
                nVOPlayerUsage, nTotalMemory - nTotalFree, nTotalFree);

        /* Report device network status */
        int nNetwork = 0; // Network type
        String network_name = ""; // Network name
        int level = 0; // Signal level
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                nNetwork = VOAC_NETWORK_SUBTYPE.VOAC_NETWORK_WIFI.getValue();
                /* Get wifi name and signal info */
                WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                network_name = wifiInfo.getSSID();
                // Buckets the RSSI into five levels, 0 to 4.
                level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                /* Get mobile type */
                nNetwork = getMobileNetworkType(networkInfo.getSubtype());
                /* Get cell tower info and signal info */
                TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                List<CellInfo> infoList = null;
                try {
                    infoList = teleMgr.getAllCellInfo();
                } catch (SecurityException e) {
                    // No cell info without the location permission.
                }
                // Every registered cell overwrites the name and level, so the last registered cell
                // in the list is the one reported. The name is the GSM or WCDMA cid, the LTE ci,
                // or the CDMA network id. Without cell info the name stays empty and the level 0.
                for (CellInfo info : infoList != null ? infoList : new ArrayList<CellInfo>()) {
                    if (info.isRegistered()) {
                        if (info instanceof CellInfoGsm) {
                            CellIdentityGsm cid = ((CellInfoGsm) info).getCellIdentity();
                            CellSignalStrengthGsm ss = ((CellInfoGsm) info).getCellSignalStrength();
                            network_name = String.valueOf(cid.getCid());
                            level = ss.getLevel();
                        } else if (info instanceof CellInfoLte) {
                            CellIdentityLte cid = ((CellInfoLte) info).getCellIdentity();
                            CellSignalStrengthLte ss = ((CellInfoLte) info).getCellSignalStrength();
                            network_name = String.valueOf(cid.getCi());
                            level = ss.getLevel();
                        } else if (info instanceof CellInfoCdma) {
                            CellIdentityCdma cid = ((CellInfoCdma) info).getCellIdentity();
                            CellSignalStrengthCdma ss = ((CellInfoCdma) info).getCellSignalStrength();
                            network_name = String.valueOf(cid.getNetworkId());
                            level = ss.getLevel();
                        } else if (info instanceof CellInfoWcdma) {
                            CellIdentityWcdma cid = ((CellInfoWcdma) info).getCellIdentity();
                            CellSignalStrengthWcdma ss = ((CellInfoWcdma) info).getCellSignalStrength();
                            network_name = String.valueOf(cid.getCid());
                            level = ss.getLevel();
                        }
                    }
                }
            }
        }

        /* Report network type and signal strength */
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_Connection,
                nNetwork, network_name, level);

        /* Report device battery status */
        int nTime = (int) (SystemClock.uptimeMillis() / 1000);
        // Sends the shared BatteryInfo object rather than copies of its fields, so the values are
        // whatever the receiver last wrote.
        Report(VOAC_EVENT_SUBTYPE.VOAC_Device_Power, m_battery, nTime);
    }

    /**
     * Closes any previous timer first, so only one task ever runs. The first tick fires
     * immediately (delay 0) on the Timer's own thread, then repeats every m_nInterval seconds.
     */
    private boolean startTimer() {
        closeTimer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                mMutex.lock();

                try {
                    reportPeriodicDeviceInfo();
                } finally {
                    mMutex.unlock();
                }

            }
        };

        if (timer == null)
            timer = new Timer();

        timer.schedule(timerTask, 0, m_nInterval * 1000);

        voLog.v(TAG, "Start Analyze!");

        return true;
    }

    /**
     * Three-value form for subtypes that need no third value; the fourth argument passed on is
     * null.
     */
    private int Report(VOAC_EVENT_SUBTYPE subType,
                              Object param1, Object param2) {
        return Report(subType, param1, param2, null);
    }

    /**
     * Reads mPlayer once per call, so a call that starts after Uninit gets -1 instead of reaching
     * the player.
     */
    private int Report(VOAC_EVENT_SUBTYPE subType,
                              Object param1, Object param2, Object param3) {
        int rtnCode;
        if ( mPlayer == null ) {
            rtnCode = -1;
        } else {
            rtnCode = mPlayer.reportAnalyticsData(subType, param1, param2, param3);
        }
        return rtnCode;
    }

    public final static int VOAC_PID_CONFIG_FILE = 2005401600;
    public final static int VOAC_PID_SERVER_NAME = 2005401601;

    private static String m_uuid = null;

    /**
     * Returns null until some instance has run Init.
     */
    public static String getUUID() {
        return m_uuid;
    }
}
