// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: a friends query result (never sent here).
package com.tencent.ysdk.module.user;

public class UserRelationRet {
}
