package com.nornezo.plugin.push;

final class PushPollTask implements Runnable {

	final WasuPushMessageService21 service;

	PushPollTask(WasuPushMessageService21 service) {
		this.service = service;
	}
	
	/** Starts a request while polling is enabled, otherwise stops the service. */
	@Override
	public final void run() { 
		if(WasuPushMessageService21.pollingEnabled){
			service.requestTask = new PushRequestTask(service);
			service.requestTask.execute("");
		}else{
			service.stopSelf();
		}
	}
}
