package crypto

/** What a decoder needs to decrypt samples. */
interface CryptoSettings
