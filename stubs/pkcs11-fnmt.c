/*
 * Stand-in for the card's PKCS#11 library (libpkcs11-fnmt.so), which these machines lack.
 * It hands every call on to SoftHSM2 and changes only what a card does differently:
 *  - an initialised token reports the manufacturer ID "FNMT-RCM" (the free slot keeps SoftHSM's,
 *    so the program passes it over as it does a foreign token);
 *  - object handles are in the card's 0x2000xx range: 0x200000 is added going out and removed
 *    coming in;
 *  - certificates and public keys are public when the template does not say (SoftHSM makes them
 *    private, and the program lists them without logging in);
 *  - an EC private key gets CKA_EC_PARAMS from its scalar's length when the template has none.
 * SOFTHSM2_CONF defaults to the token folder that stubs/setup.sh makes.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define HANDLE_BASE 0x200000UL

static CK_FUNCTION_LIST_PTR softhsm;
static CK_FUNCTION_LIST functions;

static CK_OBJECT_HANDLE to_softhsm(CK_OBJECT_HANDLE handle)
{
	return handle >= HANDLE_BASE ? handle - HANDLE_BASE : handle;
}

static CK_RV token_info(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
	CK_RV rv = softhsm->C_GetTokenInfo(slot, info);
	if (rv == CKR_OK && (info->flags & CKF_TOKEN_INITIALIZED)) {
		memset(info->manufacturerID, ' ', sizeof info->manufacturerID);
		memcpy(info->manufacturerID, "FNMT-RCM", 8);
	}
	return rv;
}

static CK_RV find_objects(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE_PTR objects,
		CK_ULONG max_count, CK_ULONG_PTR count)
{
	CK_RV rv = softhsm->C_FindObjects(session, objects, max_count, count);
	for (CK_ULONG i = 0; rv == CKR_OK && i < *count; i++)
		objects[i] += HANDLE_BASE;
	return rv;
}

static CK_RV get_attribute_value(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object,
		CK_ATTRIBUTE_PTR template, CK_ULONG count)
{
	return softhsm->C_GetAttributeValue(session, to_softhsm(object), template, count);
}

static CK_RV destroy_object(CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object)
{
	return softhsm->C_DestroyObject(session, to_softhsm(object));
}

static CK_ATTRIBUTE_PTR find(CK_ATTRIBUTE_PTR template, CK_ULONG count, CK_ATTRIBUTE_TYPE type)
{
	for (CK_ULONG i = 0; i < count; i++)
		if (template[i].type == type)
			return &template[i];
	return NULL;
}

static CK_ULONG ulong_value(CK_ATTRIBUTE_PTR attribute)
{
	return attribute && attribute->ulValueLen == sizeof(CK_ULONG) ? *(CK_ULONG *) attribute->pValue : (CK_ULONG) -1;
}

static CK_RV create_object(CK_SESSION_HANDLE session, CK_ATTRIBUTE_PTR template, CK_ULONG count,
		CK_OBJECT_HANDLE_PTR object)
{
	/* DER curve OIDs of P-256, P-384 and P-521 */
	static CK_BYTE p256[] = { 0x06, 0x08, 0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x03, 0x01, 0x07 };
	static CK_BYTE p384[] = { 0x06, 0x05, 0x2B, 0x81, 0x04, 0x00, 0x22 };
	static CK_BYTE p521[] = { 0x06, 0x05, 0x2B, 0x81, 0x04, 0x00, 0x23 };
	static CK_BBOOL no = CK_FALSE;
	CK_ULONG class = ulong_value(find(template, count, CKA_CLASS));
	CK_ATTRIBUTE_PTR value = find(template, count, CKA_VALUE);
	CK_ATTRIBUTE_PTR full = malloc((count + 1) * sizeof(CK_ATTRIBUTE));
	CK_ULONG n = count;
	CK_RV rv;

	if (!full)
		return CKR_HOST_MEMORY;
	memcpy(full, template, count * sizeof(CK_ATTRIBUTE));
	if ((class == CKO_CERTIFICATE || class == CKO_PUBLIC_KEY) && !find(template, count, CKA_PRIVATE)) {
		full[n++] = (CK_ATTRIBUTE) { CKA_PRIVATE, &no, sizeof no };
	} else if (class == CKO_PRIVATE_KEY && ulong_value(find(template, count, CKA_KEY_TYPE)) == CKK_EC
			&& !find(template, count, CKA_EC_PARAMS) && value) {
		if (value->ulValueLen == 32)
			full[n++] = (CK_ATTRIBUTE) { CKA_EC_PARAMS, p256, sizeof p256 };
		else if (value->ulValueLen == 48)
			full[n++] = (CK_ATTRIBUTE) { CKA_EC_PARAMS, p384, sizeof p384 };
		else if (value->ulValueLen == 66)
			full[n++] = (CK_ATTRIBUTE) { CKA_EC_PARAMS, p521, sizeof p521 };
	}
	rv = softhsm->C_CreateObject(session, full, n, object);
	free(full);
	if (rv == CKR_OK)
		*object += HANDLE_BASE;
	return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
	if (!softhsm) {
		CK_C_GetFunctionList get;
		CK_RV rv;
		void *library;

		setenv("SOFTHSM2_CONF", STUB_CONF, 0);
		library = dlopen(SOFTHSM_LIBRARY, RTLD_NOW | RTLD_LOCAL);
		if (!library || !(get = (CK_C_GetFunctionList) dlsym(library, "C_GetFunctionList")))
			return CKR_GENERAL_ERROR;
		if ((rv = get(&softhsm)) != CKR_OK)
			return rv;
		functions = *softhsm;
		functions.C_GetTokenInfo = token_info;
		functions.C_FindObjects = find_objects;
		functions.C_GetAttributeValue = get_attribute_value;
		functions.C_DestroyObject = destroy_object;
		functions.C_CreateObject = create_object;
	}
	*list = &functions;
	return CKR_OK;
}
