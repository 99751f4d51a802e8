/*
 * Maps an exchange id string to its constant by exact name, falling back to OTHER when valueOf
 * throws, as on an unknown name or null.
 */
package hk.com.dalnenor.imobility.app;

public enum ExchangeIdEnum {

    SEHK,
    MAMK,
    SZMK,
    TWSE,
    US,
    OTHER;

    public static ExchangeIdEnum toExchangeEnum(String exchange_id) {
        ExchangeIdEnum eie = null;
        try {
            eie = ExchangeIdEnum.valueOf(exchange_id);

        } catch (Throwable e) {
            eie = ExchangeIdEnum.OTHER;
        }
        return eie;
    }

}
