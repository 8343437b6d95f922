// Stand-in for Fabric Answers' PurchaseEvent: a purchase event with no attributes.
package com.crashlytics.android.answers;

public class PurchaseEvent {
}
