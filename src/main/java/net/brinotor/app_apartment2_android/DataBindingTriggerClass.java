package net.brinotor.app_apartment2_android;

//
// 這個類別不做任何事，只是為了讓 DataBinding Library 可以動作
//

public class DataBindingTriggerClass {
}
