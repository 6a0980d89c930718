/*
 * Runnable that, with a stored agent and context, calls FlurryAgent.access$3700 unless the agent's
 * u_2 is set, then always calls FlurryAgent.access$3800 with the stored flag.
 */
package com.flurry.android;

import android.content.Context;

final class FlurryAgentRunnable implements Runnable {
    private boolean flag;
    private Context context;
    private FlurryAgent agent;
    
    FlurryAgentRunnable(FlurryAgent agent, Context context, boolean flag) {
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }
    
    public final void run() {
        if (!agent.u_2) {
            FlurryAgent.access$3700(agent, context);
        }
        
        FlurryAgent.access$3800(agent, context, flag);
    }
}
