package com.baidu.pass.gid.service;

import com.baidu.pass.gid.utils.Event;

public interface EventObserver {
    void onEvent(Object sender, Event event, Object... args);
}
