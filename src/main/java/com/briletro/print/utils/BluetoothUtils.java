/*
 * Reaches Android BluetoothDevice pairing and connection methods by reflection. Most helpers look
 * up a public no-argument method by name on the device's runtime class, invoke it and return its
 * boolean result. Reflection failures are printed and logged, and the helper then returns false.
 * The helpers share no state and need no call order.
 */
package com.briletro.print.utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.briletro.print.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds only static helpers and keeps no reference to the devices passed in.
 */
public class BluetoothUtils
{

    /**
     * 与设备配对
     */
    public static boolean createBond(BluetoothDevice btDevice)
    {
        // The device is dereferenced before the try block, so a null device throws
        // NullPointerException to the caller instead of returning false.
        Class<? extends BluetoothDevice> btClass = btDevice.getClass();
        // Starts as false, so any caught failure falls through to a false result.
        Boolean returnValue = false;
        try
        {
            // getMethod finds only public methods, including inherited ones; here it looks for one
            // with no parameters.
            Method createBondMethod = btClass.getMethod("createBond");
            // invoke returns Object, and the cast expects the device method to yield a Boolean.
            returnValue = (Boolean) createBondMethod.invoke(btDevice);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            // Logger receives only the message, while printStackTrace writes the full trace to
            // standard error.
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return returnValue.booleanValue();
    }

    /**
     * 查询设备是否已连接
     */
    public static boolean isConnected(BluetoothDevice btDevice) {
        Class<? extends BluetoothDevice> btClass = btDevice.getClass();
        boolean returnValue = false;
        try {
            Method isConnectedMethod = btClass.getMethod("isConnected");
            returnValue = (Boolean) isConnectedMethod.invoke(btDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return returnValue;
    }

    /**
     * 与设备解除配对
     */
    public static boolean removeBond(BluetoothDevice btDevice)
    {
        Class<? extends BluetoothDevice> btClass = btDevice.getClass();
        Boolean returnValue = false;
        try
        {
            Method removeBondMethod = btClass.getMethod("removeBond");
            returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return returnValue;
    }

    /**
     * 设置配对密钥
     *
     * @param pin       密钥
     * @param btDevice  蓝牙device
     */
    public static boolean setPin(BluetoothDevice btDevice, String pin) {
        boolean ret = false;
        try {
            // Unlike the other helpers, the class lookup sits inside the try, so a null device or
            // null pin is caught below and yields false.
            Class<? extends BluetoothDevice> btClass = btDevice.getClass();
            // getDeclaredMethod searches only methods declared on the runtime class itself, of any
            // visibility, taking a single byte[] argument.
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            // The PIN string is encoded with the platform default charset; for example "1234"
            // becomes four bytes under UTF-8.
            ret = (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
            // Logs the result at error level through android.util.Log under the tag returnValue,
            // not through Logger.
            Log.e("returnValue", "" + ret);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 取消用户输入
     */
    public static boolean cancelPairingUserInput(BluetoothDevice device) throws Exception {
        Class<? extends BluetoothDevice> btClass = device.getClass();
        boolean returnValue = false;
        try {
            Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
            cancelPairingUserInputMethod.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return returnValue;
    }

    /**
     * 取消配对
     *
     * @param device 对端蓝牙设备
     */
    public static boolean cancelBondProcess(BluetoothDevice device) {
        Class<? extends BluetoothDevice> btClass = device.getClass();
        boolean returnValue = false;
        try {
            Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
            // Like createBond, the reflected method's Boolean result is returned as is.
            returnValue = (Boolean) cancelBondProcessMethod.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return returnValue;
    }


}
