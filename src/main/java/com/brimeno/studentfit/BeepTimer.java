/*
 * Drives a timed shuttle-run test on a background thread, stepping through a table of levels, each
 * with a lap count, a lap duration in milliseconds and a speed. The constructor fills the table
 * and creates the thread, and start() records the start time and launches run(). run() polls the
 * clock about every 10 ms and posts an elapsed-time string to the handler of the ActivityBeepTest
 * given as context. At each lap boundary it posts a stage bundle through sendMyMessage. stop()
 * clears the shared volatile flag; running past the last table entry posts stage -1 and ends the
 * thread.
 */
package com.brimeno.studentfit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Runs the beep test on its own thread, created by the constructor and started by start(), and
 * posts a "time" message on every pass and a stage message at each lap boundary.
 */
public class BeepTimer implements Runnable{

    private Context mContext;
    /**
     * Created once in the constructor, so start() can be called only once, because a second
     * Thread.start() throws IllegalThreadStateException.
     */
    Thread mThread;
    /**
     * Volatile so that a stop() call from the UI thread is seen by the loop in run() on its next
     * check.
     */
    private volatile boolean mIsRunning;
    private long mStartTime;
    private static final int MAX_TAB_DATA_TIMER = 22;
    /**
     * Indexed by level number; run() starts reading at index 1.
     */
    DataTimer[] tabDataTimer = new DataTimer[MAX_TAB_DATA_TIMER];

    public BeepTimer(Context mContext) {
        tabDataTimer[0] = new DataTimer(0, 0    ,   0.0);
        tabDataTimer[1] = new DataTimer(7, 8471 ,   8.5);
        tabDataTimer[2] = new DataTimer(8, 8000 ,   9.0);
        tabDataTimer[3] = new DataTimer(8, 7579 ,   9.5);
        tabDataTimer[4] = new DataTimer(8, 7200 ,   10.0);
        tabDataTimer[5] = new DataTimer(9,  6857,   10.5);
        tabDataTimer[6] = new DataTimer(9,  6545,   11.0);
        tabDataTimer[7] = new DataTimer(10, 6261,   11.5);
        tabDataTimer[8] = new DataTimer(10, 6000,   12.0);
        tabDataTimer[9] = new DataTimer(10, 5760,   12.5);
        tabDataTimer[10] = new DataTimer(11, 5538,  13.0);
        tabDataTimer[11] = new DataTimer(11, 5333,  13.5);
        tabDataTimer[12] = new DataTimer(12, 5143,  14.0);
        tabDataTimer[13] = new DataTimer(12, 4966,  14.5);
        tabDataTimer[14] = new DataTimer(13, 4800,  15.0);
        tabDataTimer[15] = new DataTimer(13, 4645,  15.5);
        tabDataTimer[16] = new DataTimer(13, 4500,  16.0);
        tabDataTimer[17] = new DataTimer(14, 4364,  16.5);
        tabDataTimer[18] = new DataTimer(14, 4235,  17.0);
        tabDataTimer[19] = new DataTimer(15, 4114,  17.5);
        tabDataTimer[20] = new DataTimer(15, 4000,  18.0);
        tabDataTimer[21] = new DataTimer(15, 3892,  18.5);
        this.mContext = mContext;

        if(mThread == null){
            mThread = new Thread(this);
        }
    }

    public void start(){
        // Set before mThread.start(), and Thread.start guarantees that run() sees this value.
        mStartTime = System.currentTimeMillis();
        mIsRunning = true;
        mThread.start();
    }

    public void stop(){
        mIsRunning = false;
    }

    @Override
    public void run() {
        int okresOkrazen=1;
        int sumaCzasow=0;
        int sumaCzasowStage=0;
        int iStage = 1;

        int iStageLapCount = 1;
        // Stage 1 from the table: 7 laps of 8471 ms each.
        int iStageLapTotalCount = tabDataTimer[iStage].getLaps();
        int iStageLapTimeLap = tabDataTimer[iStage].getTimeLap();
        double dStageSpeed = tabDataTimer[iStage].getSpeed();

        // The context must be an ActivityBeepTest; any other context makes this cast throw
        // ClassCastException.
        Handler mHandler = ((ActivityBeepTest)mContext).mHandler;
        //przygotowanie pierwszego bloku danyhc do wysyłki
        sendMyMessage(mHandler, iStage, iStageLapCount, iStageLapTotalCount, dStageSpeed, iStageLapTimeLap );

        for(;mIsRunning;){


            long time = System.currentTimeMillis() - mStartTime;

            int sec = (int)((time/1000) % 60);
            int min = (int)((time/(1000*60)) % 60);
            int mSec = (int)((time/10) % 100);

            // Example: 75,230 ms gives "01:15:23" (hundredths last); minutes wrap at 60.
            String sTime = String.format("%02d:%02d:%02d", min, sec, mSec);

            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("time", sTime);
            msg.setData(b);
            mHandler.sendMessage(msg);

            // Boundaries come from summed table durations rather than from when the polls happen,
            // so the 10 ms polling lag never accumulates. Example: in stage 1 the first boundary
            // is at 8471 ms, which moves to lap 2, and lap 7 ends after 7*8471 = 59297 ms.
            if(time > okresOkrazen*iStageLapTimeLap + sumaCzasow){
                okresOkrazen++;
                //sprawdzanie czy wszystkie okrazenia w bloku poziomu
                if(okresOkrazen > iStageLapTotalCount){
                    //jeżeli tak to nastepny poziom
                    iStage++;
                    // sprawdzanie czy to był ostatni poziom
                    if(iStage >= MAX_TAB_DATA_TIMER){
                        // Past the last table entry, the final message carries stage -1 and the
                        // last stage's values. Its lap is okresOkrazen-1, which is 15 for stage
                        // 21, because the counter has already moved one past the lap total.
                        mIsRunning = false;
                        //wysłanie ostatniej wiadomości um nalizacji aplikacji
                        sendMyMessage(mHandler, -1, okresOkrazen-1, iStageLapTotalCount, dStageSpeed, iStageLapTimeLap );
                        return;
                    }

                    // czas ukończonego poziomu liczony z jego danych
                    sumaCzasowStage += iStageLapTimeLap*iStageLapTotalCount;
                    iStageLapTotalCount = tabDataTimer[iStage].getLaps();
                    Log.i ("Tablica:","stage:" + iStage + "lap:"+1);
                    iStageLapTimeLap = tabDataTimer[iStage].getTimeLap();
                    dStageSpeed = tabDataTimer[iStage].getSpeed();
                    // Example: leaving stage 1 sets sumaCzasow to 59297, so lap 1 of stage 2 ends
                    // at 59297 + 8000 = 67297 ms.
                    sumaCzasow = sumaCzasowStage;
                    okresOkrazen=1;
                }

                //przygotowanie obiektu Message aby wysłać go do GUI aktywności funkcji sendMyMessage()
                sendMyMessage(mHandler, iStage, okresOkrazen, iStageLapTotalCount, dStageSpeed, iStageLapTimeLap );

                Log.i("Message","lap: "+okresOkrazen + "/" + iStageLapTotalCount);
            }

            try {
                // An interrupt only prints the stack trace; the loop keeps running until
                // mIsRunning is false.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh Message whose bundle holds the five stage keys, whereas the time messages
     * posted by run() carry only the "time" key.
     */
    void sendMyMessage(Handler mHandler, int iStage, int okresOkrazen, int iStageLapTotalCount, double dStageSpeed, int iStageLapTimeLap ){
        Message msg = new Message();
        Bundle b = new  Bundle();
        b.putInt("stage", iStage);
        b.putInt("lap", okresOkrazen);
        b.putInt("laps", iStageLapTotalCount);
        b.putDouble("speed", dStageSpeed);
        b.putInt("timeLap", iStageLapTimeLap);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

}
