package com.zenridex.servicelibrary;

parcelable IdcardMsg;
