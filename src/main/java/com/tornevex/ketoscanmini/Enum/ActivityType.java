/*
 * Gives each screen constant a fixed int through getValue: Splash is 0, the values run up to
 * DeviceInfo at 11, and None is -1.
 */
package com.tornevex.ketoscanmini.Enum;

public enum ActivityType {
    None(-1),
    Splash(0),
    Intro(1),
    SignIn(2),
    SignUp(3),
    FindPassword(4),
    ProfileEdit(5),
    Main(6),
    DeviceScan(7),
    Setting(8),
    Comment(9),
    TestResult(10),
    DeviceInfo(11)
    ;

    private int value;

    private ActivityType(int value) {
         this.value = value;
    }

    public int getValue() {
        return value;
    }
}
